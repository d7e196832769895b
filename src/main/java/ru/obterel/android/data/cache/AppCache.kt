/*
 * Keeps app settings and session state in Android SharedPreferences: most values go to the
 * "app_cache" file, the auth token goes to an encrypted file on API 23 and above, push
 * notification ids go to "push_cache", and tester options go to a file of their own. Objects such
 * as the user, cart address, chat state and payment models are stored as Gson JSON strings, and
 * most of them are read back inside runCatching, so an entry that no longer parses reads as null.
 * Several getters treat a sentinel default (-1 or 0) as "not stored", and the screen size is
 * measured once and then served from prefs.
 */
package ru.obterel.android.data.cache

import delivery.DeliveryAddress

import model.CartPayType
import model.PaymentTypeAdditionally
import model.SpbPaymentModel
import model.User

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import chat.RocketChat
import theme.ColorPalette

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Date
import java.util.concurrent.TimeUnit

import kotlin.math.ceil

/**
 * The context is held for the object's lifetime to open preference files, read ANDROID_ID and
 * reach the window manager.
 */
class AppCache(private val context: Context) {

    private val prefs = context.getSharedPreferences("app_cache", Context.MODE_PRIVATE)
    // Encrypted storage is only available from API 23; older devices fall back to prefs
    private val securePrefs by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Loads or creates an AES-256 GCM master key in the Android Keystore; key names and
            // values in "app_cache_secure" are then encrypted. Because of lazy, this only runs on
            // the first token access.
            EncryptedSharedPreferences.create(
                "app_cache_secure",
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } else null
    }
    private val pushCachePrefs by lazy {
        context.getSharedPreferences("push_cache", Context.MODE_PRIVATE)
    }
    private val testerPrefs by lazy {
        context.getSharedPreferences("app_cache_tester_options", Context.MODE_PRIVATE)
    }
    private val gson by lazy { Gson() }
    /**
     * Stored as strings because SharedPreferences sets hold only strings; getBanknotes parses them
     * back to numbers.
     */
    private val defaultBanknotes by lazy {
        setOf("5000", "2000", "1000", "500", "200", "100", "50")
    }

    private var dismissed = false

    /**
     * The first read stores ANDROID_ID under KEY_UUID, and later reads return that stored value
     * even if ANDROID_ID changes.
     */
    val userUuid: String
        get() {
            var uuid = prefs.getString(KEY_UUID, null)

            if (uuid == null) {
                uuid = androidId
                prefs.edit().putString(KEY_UUID, uuid).apply()
            }

            return uuid
        }

    /**
     * The string template turns a null result into the text "null", so this value is never null.
     */
    private val androidId
        @SuppressLint("HardwareIds")
        get() =
            "${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)}"

    /**
     * Converts the display size from pixels to dp, rounding up, e.g. 1080 px at density 2.75 gives
     * 392.7, which becomes 393. Both sizes are saved, so later getScreenHeight/getScreenWidth
     * calls skip the measurement, and the flag chooses which one is returned.
     */
    private fun storeScreenSize(height: Boolean): Int {
        val displayMetrics = DisplayMetrics()
        (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).let { wm ->
            wm.defaultDisplay.getMetrics(displayMetrics)
            val width =
                ceil(displayMetrics.widthPixels / displayMetrics.density).toInt()
            val heightDp =
                ceil(displayMetrics.heightPixels / displayMetrics.density).toInt()

            prefs.edit().putInt(SCREEN_HEIGHT, heightDp).apply()
            prefs.edit().putInt(SCREEN_WIDTH, width).apply()

           return if (height) heightDp else width
        }
    }

    fun getCityId(): Int {
        return prefs.getInt(KEY_CITY, CITY_UNSELECTED)
    }

    fun setCityId(cityId: Int) {
        prefs.edit().putInt(KEY_CITY, cityId).apply()
    }

    fun setDeliveryType(type: String?) {
        prefs.edit().putString(KEY_DELIVERY_TYPE, type).apply()
    }

    fun markAppRateClicked() {
        prefs.edit().putBoolean(KEY_APP_RATE, true).apply()
    }

    val cartToken: String?
        get() = prefs.getString(KEY_CART_TOKEN, null)

    fun getScreenHeight(): Int {
        // -1 marks a size that has never been measured.
        val height = prefs.getInt(SCREEN_HEIGHT, -1)
        return if (height == -1) {
            storeScreenSize(true)
        } else {
            height
        }
    }

    fun getScreenWidth(): Int {
        val width = prefs.getInt(SCREEN_WIDTH, -1)
        return if (width == -1) {
            storeScreenSize(false)
        } else width
    }

    fun setCartAddress(address: DeliveryAddress?) {
        if (address == null) {
            prefs.edit().remove(KEY_ADDRESS).apply()
        } else {
            // Gson refuses to write NaN by default, so NaN coordinates are replaced with 0.0
            // before saving; this also changes the caller's object.
            if (address.latitude.isNaN() || address.longitude.isNaN()) {
                address.latitude = 0.0
                address.longitude = 0.0
            }
            val addressJson = gson.toJson(address)
            prefs.edit().putString(KEY_ADDRESS, addressJson).apply()
        }
    }

    val cartAddress: DeliveryAddress?
        get() {
            val json = prefs.getString(KEY_ADDRESS, null) ?: return null
            return kotlin.runCatching {
                gson.fromJson<DeliveryAddress?>(json,
                    object : TypeToken<DeliveryAddress?>() {}.type
                )
            }.getOrNull()
        }

    fun shouldShowAppRate(): Boolean {
        return !prefs.getBoolean(KEY_APP_RATE, false)
    }

    val isTutorialShown
        get() = prefs.getBoolean(KEY_TUTORIAL, false)

    fun markTutorialShown() {
        prefs.edit().putBoolean(KEY_TUTORIAL, true).apply()
    }

    /**
     * Gson writes map keys as JSON strings, e.g. {1=2} is saved as {"1":2}; the TypeToken makes
     * Gson convert them back to Int keys here.
     */
    fun getAdditionalMap(): Map<Int, Int>? {
        val json = prefs.getString(KEY_ADDITIONAL_MAP, null) ?: return null
        return runCatching {
            gson.fromJson<Map<Int, Int>?>(
                json,
                object : TypeToken<Map<Int, Int>?>() {}.type
            )
        }.getOrNull()
    }

    fun setAdditionalMap(map: Map<Int, Int>?) {
        if (map == null) {
            prefs.edit().remove(KEY_ADDITIONAL_MAP).apply()
        } else {
            val json = gson.toJson(map)
            prefs.edit().putString(KEY_ADDITIONAL_MAP, json).apply()
        }
    }


    fun setPaymentTypeAdditionally(info: PaymentTypeAdditionally?) {
        if (info == null) {
            prefs.edit().remove(KEY_CART_PAYMENT_ADDITIONALLY).apply()
        } else {
            prefs.edit().putString(KEY_CART_PAYMENT_ADDITIONALLY, info.name).apply()
        }
    }

    val paymentTypeAdditionally: PaymentTypeAdditionally?
        get() {
            val type = prefs.getString(KEY_CART_PAYMENT_ADDITIONALLY, null)
            // valueOf throws IllegalArgumentException if the stored name matches no constant,
            // since this read is not wrapped in runCatching.
            return type?.let{PaymentTypeAdditionally.valueOf(it)}
        }

    fun getCartPayChange(): Int {
        return prefs.getInt(KEY_CART_PAY_CHANGE, 0)
    }

    fun setCartPayChange(sum: Int) {
        prefs.edit().putInt(KEY_CART_PAY_CHANGE, sum).apply()
    }

    fun getCartPayType(): CartPayType? {
        val json = prefs.getString(KEY_CART_PAY_TYPE, null) ?: return null
        return runCatching { gson.fromJson(json, CartPayType::class.java) }.getOrNull()
    }

    fun setCartPayType(info: CartPayType) {
        val json = gson.toJson(info)
        prefs.edit().putString(KEY_CART_PAY_TYPE, json).apply()
    }

    fun getPaymentTypeAdditionallyId(): Int? {
        // 0 stands for "not set", so an id of 0 saved through setPaymentTypeAdditionallyId reads
        // back as null.
        val id = prefs.getInt(KEY_CART_PAYMENT_ADDITIONALLY_ID, 0)
        return if (id != 0) id else null
    }

    fun setPaymentTypeAdditionallyId(id: Int?) {
        if (id == null ) {
            prefs.edit().remove(KEY_CART_PAYMENT_ADDITIONALLY_ID).apply()
        } else {
            prefs.edit().putInt(KEY_CART_PAYMENT_ADDITIONALLY_ID, id).apply()
        }
    }

    val cartEmail: String?
        get() {
            return prefs.getString(KEY_CART_EMAIL, null)
        }

    fun setCartEmail(email: String?) {
        prefs.edit().putString(KEY_CART_EMAIL, email).apply()
    }

    fun setNotificationEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_NOTIFICATION_ENABLED, enabled).apply()
    }

    val isNotificationEnabled
        get() = prefs.getBoolean(KEY_NOTIFICATION_ENABLED, false)

    val isShowPermission
        get() = prefs.getBoolean(KEY_SHOW_PERMISSION, false)

    fun setShowPermission(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_PERMISSION, enabled).apply()
    }

    fun getBanknotes(): List<Int> {
        // Entries that are not numbers are dropped, duplicates are removed, and the list is sorted
        // as numbers, not strings. The default set gives [50, 100, 200, 500, 1000, 2000, 5000],
        // whereas a string sort would put "50" before "500" before "5000".
        return (prefs.getStringSet(KEY_BANKNOTES, defaultBanknotes) ?: defaultBanknotes)
            .mapNotNull { it!!.toIntOrNull() }
            .toHashSet()
            .sorted()
    }

    fun setBanknotes(banknotes: List<Int>) {
        // Each value is stored as a string, and equal values collapse into one entry of the set.
        prefs.edit().putStringSet(KEY_BANKNOTES, banknotes.map { "$it" }.toSet()).apply()
    }

    fun dismiss () {
        dismissed = true
    }

    val isCatalogShown
        get() = prefs.getBoolean("catalog_shown", false)

    fun markCatalogShown() {
        prefs.edit().putBoolean("catalog_shown", true).apply()
    }

    fun getPushToken(): String? {
        return prefs.getString("push_token", null)
    }

    fun setPushToken(token: String?) {
        prefs.edit().putString("push_token", token).apply()
    }

    fun setTempName(name: String?) {
        prefs.edit().putString("temp_name", name).apply()
    }

    fun setTempPhone(phone: String?) {
        prefs.edit().putString("temp_phone", phone).apply()
    }

    fun getUser(): User? {
        val userJson = prefs.getString(KEY_USER_JSON, null) ?: return null
        return runCatching { gson.fromJson(userJson, User::class.java) }.getOrNull()
    }

    fun setUser(user: User?) {
        if (user == null) {
            prefs.edit().remove(KEY_USER_JSON).apply()
        } else {
            val userJson: String = gson.toJson(user)
            prefs.edit().putString(KEY_USER_JSON, userJson).apply()
        }
    }

    /**
     * Clears only the sign-in related entries; the city, the cart and the display settings are
     * kept.
     */
    fun clearUserData() {
        setUser(null)
        setToken(null)
        setTempPhone(null)
        setTempName(null)
        setRocketChat(null)
    }

    fun isBonusSystemEnabled(): Boolean {
        return prefs.getBoolean(KEY_IS_BONUS_SYSTEM_ENABLED, false)
    }

    fun isWelcomeBonusShown(): Boolean {
        return prefs.getBoolean(KEY_WELCOME_BONUS_ALERT, false)
    }

    fun setBonusSystemEnabled(isEnabled: Boolean) {
        prefs.edit().putBoolean(KEY_IS_BONUS_SYSTEM_ENABLED, isEnabled).apply()
    }

    fun setWelcomeBonusShown(isShown: Boolean) {
        prefs.edit().putBoolean(KEY_WELCOME_BONUS_ALERT, isShown).apply()
    }

    fun hasCity(): Boolean {
        // Uses CITY_NO_CITY as the default, so this is false only when no city is stored or -2 is
        // stored; a stored CITY_UNSELECTED (-1) counts as a city.
        return prefs.getInt(KEY_CITY, CITY_NO_CITY) != CITY_NO_CITY
    }

    fun isPossibleShowNotification() =
        prefs.getBoolean(KEY_POSSIBLE_SHOW_NOTIFICATION, true)

    fun disableShowNotification() {
        prefs.edit().putBoolean(KEY_POSSIBLE_SHOW_NOTIFICATION, false).apply()
    }

    /**
     * "release-mobile" is used when the tester file has no value.
     */
    val customUserUrl: String
        get() = testerPrefs.getString(KEY_CUSTOM_USER_URL, "release-mobile") ?: "release-mobile"

    fun getToken(): String? {
        // Reads use the same choice of file as setToken, so on API 23 and above the token is
        // looked up only in the encrypted file.
        return (securePrefs ?: prefs).getString(KEY_TOKEN, null)
    }

    fun isAuthorized(): Boolean = getToken() != null

    /**
     * Passing null to putString removes the key, so after setToken(null) isAuthorized returns
     * false.
     */
    fun setToken(token: String?) {
        (securePrefs ?: prefs).edit().putString(KEY_TOKEN, token).apply()
    }

    fun setChatEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_IS_CHAT_ENABLED, value).apply()
    }

    fun setUserTester(value: Boolean) {
        testerPrefs.edit().putBoolean(KEY_IS_USER_TESTER, value).apply()
    }

    val isUserTester
        get() = testerPrefs.getBoolean(KEY_IS_USER_TESTER, false)

    fun getUnreadMessageCount(): Int = prefs.getInt(KEY_UNREAD_MESSAGE_COUNT, 0)

    fun setUnreadMessageCount(count: Int) {
        prefs.edit().putInt(KEY_UNREAD_MESSAGE_COUNT, count).apply()
    }

    val isChatEnabled
        get() = prefs.getBoolean(KEY_IS_CHAT_ENABLED, false)

    fun setHorizontalCatalog(isHorizontal: Boolean) {
        prefs.edit().putBoolean(KEY_CATALOG_IS_HORIZONTAL, isHorizontal).apply()
    }

    val isHorizontalCatalog
        get() = prefs.getBoolean(KEY_CATALOG_IS_HORIZONTAL, false)

    fun setRocketChat(state: RocketChat?) {
        if (state == null) {
            prefs.edit().remove(KEY_ROCKET_CHAT).apply()
        } else {
            val stateJson = gson.toJson(state)
            prefs.edit().putString(KEY_ROCKET_CHAT, stateJson).apply()
        }
    }

    fun getRocketChat(): RocketChat? {
        val chat = prefs.getString(KEY_ROCKET_CHAT, null) ?: return null
        return runCatching { gson.fromJson(chat, RocketChat::class.java) }.getOrNull()
    }

    fun setColorPalette(theme: ColorPalette?) {
        if (theme == null) {
            prefs.edit().remove(KEY_COLOR_PALETTE).apply()
        } else {
            prefs.edit().putString(KEY_COLOR_PALETTE, gson.toJson(theme)).apply()
        }
    }

    fun setSpbPaymentModel(model: SpbPaymentModel) {
        val s = gson.toJson(model)
        prefs.edit().putString(KEY_SPB_PAYMENT_MODEL, s).apply()
    }

    fun getSpbPaymentModel(): SpbPaymentModel? {
        return prefs
            .getString(KEY_SPB_PAYMENT_MODEL, null)
            ?.let { runCatching { gson.fromJson(it, SpbPaymentModel::class.java) }.getOrNull() }
    }

    fun setNotificationDay(day: Date) {
        prefs.edit().putLong(KEY_NOTIFICATION_DAY, day.time).apply()
    }

    val notificationDay: Date?
        get() {
            val time = prefs.getLong(KEY_NOTIFICATION_DAY, 0)
            // 0 is read as "never set" and gives null.
            return if (time == 0L) null else Date(time)
        }

    // True when the update modal was last shown more than 7 days ago (or never)
    fun shouldShowUpdateModal(): Boolean {
        // With the -1 default, elapsed is about the whole epoch time, so the first call returns
        // true. toDays truncates: after 7 days and 23 hours it gives 7, which is not > 7, so at
        // least 8 full days must pass.
        val lastShown = prefs.getLong(KEY_DATE_UPDATE_MODAL, -1L)
        val elapsed = Date().time - lastShown
        return TimeUnit.MILLISECONDS.toDays(elapsed) > 7L
    }

    fun markDateUpdateModalShown() {
        prefs.edit().putLong(KEY_DATE_UPDATE_MODAL, Date().time).apply()
    }

    val headers: Map<String, String>?
        get() {
            return null
        }

    fun setPushCacheValue(id: String?, notificationId: Int?) {
        // Maps a push id to the notification id shown for it; notificationId must be non-null or
        // the !! throws.
        pushCachePrefs.edit().putInt(id, notificationId!!).apply()
    }

    fun getPushCacheValue(id: String?): Int? {
        // contains tells an absent entry (null) apart from a stored one, so the -1 default is only
        // a formal argument.
        return if (pushCachePrefs.contains(id)) {
            pushCachePrefs.getInt(id, -1)
        } else {
            null
        }
    }

    fun removePushEntry(id: String?) {
        pushCachePrefs.edit().remove(id).apply()
    }

    fun setCustomUserUrl(value: String) {
        // commit writes synchronously, unlike apply, so the value is on disk when this call
        // returns.
        testerPrefs.edit().putString(KEY_CUSTOM_USER_URL, value).commit()
    }

    /**
     * Keys under which each value is stored in the preference files; renaming one makes previously
     * saved data unreadable under the new name.
     */
    companion object {
        private const val KEY_UUID = "key_uuid_jm"
        private const val KEY_CITY = "key_city"
        private const val KEY_DELIVERY_TYPE = "key_delivery_type"
        private const val KEY_CART_TOKEN = "cart_token"
        private const val KEY_CART_PAYMENT_ADDITIONALLY = "key_payment_type_additionally"
        private const val KEY_CART_PAYMENT_ADDITIONALLY_ID = "key_payment_type_additionally_id"
        private const val KEY_APP_RATE = "app_rate_click"
        private const val KEY_ADDRESS = "cart_address"
        private const val KEY_CART_EMAIL = "cart_email"
        private const val KEY_TUTORIAL = "tutorial"
        private const val KEY_ADDITIONAL_MAP = "additional_map"
        private const val KEY_NOTIFICATION_ENABLED = "key_is_notification_enabled"
        private const val KEY_SHOW_PERMISSION = "key_is_show_permission"
        private const val KEY_BANKNOTES = "key_banknotes"
        private const val KEY_USER_JSON = "user"
        private const val KEY_IS_BONUS_SYSTEM_ENABLED = "key_is_bonus_system_enabled"
        private const val KEY_WELCOME_BONUS_ALERT = "key_welcome_bonus_was_showed"
        private const val KEY_POSSIBLE_SHOW_NOTIFICATION = "key_possible_show_notification"
        private const val KEY_TOKEN = "token"
        private const val KEY_CUSTOM_USER_URL = "key_custom_user_url"
        private const val KEY_IS_CHAT_ENABLED = "key_is_chat_enabled"
        private const val KEY_UNREAD_MESSAGE_COUNT = "key_unread_message_count"
        private const val KEY_IS_USER_TESTER = "key_is_user_tester"
        private const val KEY_CATALOG_IS_HORIZONTAL = "horizontal_catalog"
        private const val KEY_ROCKET_CHAT = "rocket_chat"
        private const val KEY_COLOR_PALETTE = "key_color_palette"
        private const val KEY_SPB_PAYMENT_MODEL = "key_spb_payment_model"
        private const val KEY_NOTIFICATION_DAY = "key_show_notification_day"
        private const val KEY_DATE_UPDATE_MODAL = "key_date_update_modal_shown"

        private const val SCREEN_HEIGHT = "screen_height"
        private const val SCREEN_WIDTH = "screen_width"

        private const val KEY_CART_PAY_CHANGE = "cart_pay_change"
        private const val KEY_CART_PAY_TYPE = "cart_pay_type"


        /**
         * getCityId returns CITY_UNSELECTED when no city is stored; hasCity uses CITY_NO_CITY as
         * its default to test whether any value was saved.
         */
        const val CITY_UNSELECTED = -1
        const val CITY_NO_CITY = -2
    }
}
