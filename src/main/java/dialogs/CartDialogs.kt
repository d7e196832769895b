/*
 * Cart dialogs that report answers through parentFragmentManager.setFragmentResult, each under its
 * own string key. ClearCartDialog and ConfirmationAdditionalProductDialog send a Boolean.
 * PromoEventDialog either sends the id of the promo to activate or hosts a GiftTypeFragment child.
 * That child's apply() does the work, and the GiftTypeParent callback onClosed then dismisses the
 * dialog. Listeners must register with exactly these strings.
 */
package dialogs

import android.app.Dialog
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import containers.GiftTypeParent
import promo.PromoEventModel
import ru.obterel.android.R
import ru.obterel.android.view.component.PromoEventCard
import ru.obterel.android.view.fragment.GiftTypeFragment
import views.Applicable

/** Asks whether to empty the cart; answers true under "result_key". */
class ClearCartDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(R.string.clear_cart_question)
            .setPositiveButton(R.string.yes) { _, _ -> answer(true) }
            .setNegativeButton(R.string.no) { _, _ -> answer(false) }
            .create()

    /**
     * Both buttons answer, so the listener receives false as well as true; closing by back or by
     * an outside tap sends no result.
     */
    private fun answer(value: Boolean) =
        parentFragmentManager.setFragmentResult("pro.arora.mobile.sushishef.request_key", bundleOf("result_key" to value))

    companion object {
        fun newInstance() = ClearCartDialog()
    }
}

/** Says which groups of additions are left empty; "yes" goes on to checkout. */
class ConfirmationAdditionalProductDialog : DialogFragment() {
    /**
     * names is the format argument of additional_confirm_question; requireArguments throws if the
     * dialog was made without newInstance.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext())
            .setMessage(getString(R.string.additional_confirm_question, requireArguments().getString(ARG_NAMES)))
            .setPositiveButton(R.string.yes) { _, _ -> answer(true) }
            .setNegativeButton(R.string.no) { _, _ -> answer(false) }
            .create()

    /**
     * The Boolean goes under the ARG_SCREEN key, in a bundle sent to the REQUEST_KEY string;
     * listeners must read both exact strings.
     */
    private fun answer(value: Boolean) = parentFragmentManager.setFragmentResult(
        "pro.arora.mobile.sushishef.ConfirmationAdditionalProductDialog.REQUEST_KEY",
        bundleOf("pro.arora.mobile.sushishef.ConfirmationAdditionalProductDialog.ARG_SCREEN" to value)
    )

    companion object {
        private const val ARG_NAMES = "names"

        fun newInstance(names: String) = ConfirmationAdditionalProductDialog().apply { arguments = bundleOf(ARG_NAMES to names) }
    }
}

/**
 * A promo event's terms; "apply" answers its id, closing answers without one. A gift event holds
 * the choice of its gifts (GiftTypeFragment) instead: «Выбрать подарок» sends it, and the dialog
 * closes once the backend holds it.
 */
class PromoEventDialog : DialogFragment(), GiftTypeParent {
    /**
     * Read from the arguments on every access; a missing entry, or one of another type, casts to
     * null, and the dialog then takes the plain promo path.
     */
    private val promo: PromoEventModel?
        get() = requireArguments().getSerializable(ARG_PROMO) as? PromoEventModel

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        // Non-null only when the promo's details type equals the GIFT type; this choice decides
        // which of the two dialog shapes is built.
        val gifts = promo?.takeIf { it.details?.type == PromoEventCard.PromoType.GIFT.type }
        // The negative button sends an empty bundle, so listeners tell a cancel from an activation
        // by the absence of ARG_PROMO_ID.
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(ARG_TITLE))
            .setMessage(args.getString(ARG_TEXT))
            .setNegativeButton(R.string.no) { _, _ -> parentFragmentManager.setFragmentResult(REQUEST_KEY, Bundle()) }
        if (gifts == null) {
            // For a plain promo the positive button sends the stored id, or 0 from Bundle.getInt
            // if none was stored, and AlertDialog closes itself after the click.
            return builder.setPositiveButton(R.string.promo_activate) { _, _ ->
                parentFragmentManager.setFragmentResult(REQUEST_KEY, bundleOf(ARG_PROMO_ID to args.getInt(ARG_ID)))
            }.create()
        }
        // The chooser goes into the dialog's own view, which create() builds; its button stays open until onClosed.
        val dialog = builder.setView(FrameLayout(requireContext()).apply { id = R.id.giftContainer })
            .setPositiveButton(R.string.select_gift, null).create()
        // Dialog.create() builds the content now; until then getButton returns null, and the
        // listener below could not be attached.
        dialog.create()
        // The listener set on the built button replaces AlertDialog's closing handler; a child
        // that is not Applicable makes the click do nothing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            (childFragmentManager.findFragmentById(R.id.giftContainer) as? Applicable)?.apply()
        }
        // childFragmentManager restores its fragments after recreation, so a chooser is added only
        // when none is registered for the container; otherwise two would stack.
        if (childFragmentManager.findFragmentById(R.id.giftContainer) == null) {
            childFragmentManager.beginTransaction().add(R.id.giftContainer, GiftTypeFragment.newInstance(gifts)).commit()
        }
        return dialog
    }

    /**
     * Through GiftTypeParent; dismiss() sets no fragment result, so a finished gift choice sends
     * nothing to REQUEST_KEY listeners.
     */
    override fun onClosed() = dismiss()

    companion object {
        private const val REQUEST_KEY = "pro.arora.mobile.sushishef.PromoEventDialog.REQUEST_KEY"
        private const val ARG_PROMO_ID = "pro.arora.mobile.sushishef.PromoEventDialog.ARG_PROMO_ID"
        private const val ARG_ID = "id"
        private const val ARG_TITLE = "title"
        private const val ARG_TEXT = "text"
        private const val ARG_PROMO = "promo"

        // The whole model also goes under ARG_PROMO and is read back with getSerializable, so
        // PromoEventModel must be Serializable.
        fun newInstance(promo: PromoEventModel) = PromoEventDialog().apply {
            arguments = bundleOf(ARG_ID to promo.id, ARG_TITLE to promo.title, ARG_TEXT to promo.text, ARG_PROMO to promo)
        }
    }
}
