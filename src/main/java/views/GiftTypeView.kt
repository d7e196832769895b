/*
 * Declares the gift chooser for a promo event, with a default error toast, and a view state that
 * records calls as commands. It also declares Applicable, for parts whose choice a parent applies.
 */
package views

import android.widget.Toast
import androidx.fragment.app.Fragment
import items.GiftItem
import moxy.MvpView

/** The choice of a promo event's gifts. */
interface GiftTypeView : MvpView {
    fun showGifts(gifts: List<GiftItem>)
    fun notifyParentClosed()
    fun showError(message: String?) {
        (this as? Fragment)?.context?.let { Toast.makeText(it, message ?: "", Toast.LENGTH_SHORT).show() }
    }
}

class GiftTypeViewState : mvp.CommandViewState<GiftTypeView>(), GiftTypeView {
    /**
     * toList hands the command its own copy, so later changes to the caller's list don't alter
     * what is recorded.
     */
    override fun showGifts(gifts: List<GiftItem>) = command("showGifts", mvp.AddToEndSingle) { it.showGifts(gifts.toList()) }
    override fun notifyParentClosed() = command("notifyParentClosed", mvp.OneExecution) { it.notifyParentClosed() }
    override fun showError(message: String?) = command("showError", mvp.OneExecution) { it.showError(message) }
}

/** A screen part whose choice its parent applies. */
interface Applicable {
    fun apply()
}
