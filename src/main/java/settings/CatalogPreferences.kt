/*
 * Stores the catalog's local choices in the private "catalog_preferences" file. Each getter falls
 * back to a default when its key is absent. Each setter writes one key with apply. The change
 * amount and saved card id are read from a new AppCache on every call, not from this file.
 */
package settings

import android.content.Context
import catalog.CatalogAdapter

/** The home catalog's local choices: its layout, the closed bonuses banner, the shown update dialog. */
class CatalogPreferences(private val context: Context) {
    /**
     * MODE_PRIVATE limits the file to this app. Every method here reads and writes this one
     * SharedPreferences instance.
     */
    private val prefs = context.getSharedPreferences("catalog_preferences", Context.MODE_PRIVATE)

    /**
     * An absent key already yields MODE_GRID. The elvis only turns the nullable platform result
     * into a non-null String.
     */
    fun getCatalogMode(): String = prefs.getString(KEY_MODE, CatalogAdapter.MODE_GRID) ?: CatalogAdapter.MODE_GRID

    /**
     * apply updates the in-memory values at once and writes to disk in the background. A getter
     * called right after sees the new mode.
     */
    fun setCatalogMode(mode: String) = prefs.edit().putString(KEY_MODE, mode).apply()

    fun setBonusesBannerClosed(closed: Boolean) = prefs.edit().putBoolean(KEY_BONUSES_CLOSED, closed).apply()

    fun isBonusesBannerClosed(): Boolean = prefs.getBoolean(KEY_BONUSES_CLOSED, false)

    /**
     * Only ever writes true, and this class has no method that clears the flag.
     */
    fun setUpdateDialogShown() = prefs.edit().putBoolean(KEY_UPDATE_SHOWN, true).apply()

    fun isUpdateDialogShown(): Boolean = prefs.getBoolean(KEY_UPDATE_SHOWN, false)

    /** The change asked for from a banknote, as the change dialog keeps it (0: no change). */
    fun changeAmount(): Int = ru.obterel.android.data.cache.AppCache(context).getCartPayChange()

    /** The saved card to pay with. */
    fun savedCardId(): Int? = ru.obterel.android.data.cache.AppCache(context).getPaymentTypeAdditionallyId()

    /** The bank last paid through by the fast payment system. */
    fun savedSbpBank(): SbpBank? = prefs.getString(KEY_SBP_BANK, null)?.let(::SbpBank)

    /**
     * Wraps the stored bank name. bankName() returns exactly the string read from KEY_SBP_BANK.
     */
    class SbpBank(private val name: String) {
        fun bankName(): String = name
    }

    private companion object {
        /**
         * These strings are the keys in the stored file. Renaming one loses the value saved under
         * the old name.
         */
        const val KEY_SBP_BANK = "saved_sbp_bank"
        const val KEY_MODE = "catalog_mode"
        const val KEY_BONUSES_CLOSED = "bonuses_banner_closed"
        const val KEY_UPDATE_SHOWN = "update_dialog_shown"
    }
}
