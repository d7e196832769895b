/*
 * A dialog asking the user to confirm replacing one promo code with another. Both codes arrive
 * through arguments and are handed to the presenter, which answers through PromoConfirmationView
 * callbacks. onPromoChanged fills in the message, while onPromoConfirmed or onPromoRejected post a
 * result under REQUEST_KEY and close the dialog. The buttons and cancelling only forward to the
 * presenter, so the outcome is decided there.
 */
package ru.obterel.android.view.dialog

import views.PromoConfirmationView

import models.CartLine

import android.content.DialogInterface
import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.setFragmentResult

import moxy.presenter.InjectPresenter
import moxy.presenter.ProvidePresenter

import ru.obterel.android.R
import ru.obterel.android.presenter.PromoConfirmationPresenter

import ru.obterel.android.databinding.DialogPromoConfirmationBinding

import di.MainScreensComponent

import base.BaseMvpDialog
import base.viewBinding

class PromoConfirmationDialog : BaseMvpDialog(), PromoConfirmationView {

    private val binding by viewBinding(DialogPromoConfirmationBinding::bind)

    @javax.inject.Inject
    @InjectPresenter
    lateinit var presenter: PromoConfirmationPresenter

    override fun getLayoutId() = R.layout.dialog_promo_confirmation

    @ProvidePresenter
    fun providePresenter(): PromoConfirmationPresenter {
        // getString returns null for a missing key, so without newInstance the presenter receives
        // nulls.
        val promo = arguments?.getString(ARGUMENTS_PROMO)
        val inactive = arguments?.getString(ARGUMENTS_INACTIVE)
        presenter.setPromoCodes(promo, inactive)
        return presenter
    }

    /**
     * Cancelling, such as with a back press, goes through the same presenter rejection path as the
     * cancel button.
     */
    override fun onCancel(dialog: DialogInterface) {
        presenter.rejectPromo()
        super.onCancel(dialog)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so the lateinit presenter is set before the base
        // class's creation step.
        getComponent(MainScreensComponent::class.java).inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupListeners()
    }

    override fun onPromoChanged(promoCancelled: CartLine, promoNew: CartLine) {
        binding.messageText.text =
            getString(R.string.promo_confirmation_dialog_description, promoNew.code, promoCancelled.code)
    }

    override fun onPromoRejected(inActivePromo: String, removePromo: String) {
        // A rejection carries false and both codes.
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(
                RESULT_KEY to false,
                RESULT_KEY_PROMO to inActivePromo,
                RESULT_KEY_PROMO_REMOVE to removePromo
            )
        )
        dismiss()
    }

    override fun onPromoConfirmed(activePromo: String) {
        // A confirmation carries true and only the active code, so RESULT_KEY_PROMO_REMOVE is
        // absent.
        setFragmentResult(
            REQUEST_KEY,
            bundleOf(
                RESULT_KEY to true,
                RESULT_KEY_PROMO to activePromo
            )
        )
        dismiss()
    }

    private fun setupListeners() = with(binding) {
        confirmButton.setOnClickListener {
            presenter.confirmPromo()
        }

        cancelButton.setOnClickListener {
            presenter.rejectPromo()
        }
    }

    companion object Factory {
        private const val ARGUMENTS_PROMO = "promo_confirmation_dialog.arguments_promo"
        private const val ARGUMENTS_INACTIVE = "promo_confirmation_dialog.arguments_inactive"

        /**
         * Callers listen on REQUEST_KEY and read the outcome Boolean under RESULT_KEY, plus the
         * code strings under the other two keys.
         */
        const val REQUEST_KEY = "promo_confirmation_dialog.request_key"
        const val RESULT_KEY = "promo_confirmation_dialog.result_key"
        const val RESULT_KEY_PROMO = "promo_confirmation_dialog.result_key_promo"
        const val RESULT_KEY_PROMO_REMOVE = "promo_confirmation_dialog.result_key_remove"

        fun newInstance(promo: String, inActivePromo: String) = PromoConfirmationDialog().apply {
            arguments = bundleOf(ARGUMENTS_PROMO to promo, ARGUMENTS_INACTIVE to inActivePromo)
        }
    }
}
