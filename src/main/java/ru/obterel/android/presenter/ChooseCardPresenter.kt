/*
 * Stores the card fields typed on the screen and checks them in a fixed order only when pay()
 * runs, so the fields can be filled in any order. The view then gets either the first error found
 * or a payment card built from a cryptogram. The cryptogram is made with whatever public key is
 * stored at that moment, so setPublicKey must be called before pay(). On attach the cart's total
 * is shown, and that load does not gate any other step.
 */
package ru.obterel.android.presenter

import cart.GetLastObtainedCartUseCase
import javax.inject.Inject
import model.PaymentCard
import models.Cart
import moxy.InjectViewState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import mvp.ChooseCardView
import ru.obterel.android.R
import ru.cloudpayments.sdk.card.CardCryptogram
import usecase.UseCaseCallback

/** What is wrong with a card's field; number and expiry say whether the field is empty ([isPrimary]) or wrong. */
sealed class CardValidationError(val messageRes: Int) {
    class NumberError(val isPrimary: Boolean) : CardValidationError(R.string.card_error_empty) {
        val fallbackMessageRes = R.string.card_error_number
    }

    /**
     * A name can only fail by being empty, so this error carries no flag.
     */
    class NameError : CardValidationError(R.string.card_error_empty)

    class ExpiryError(val isPrimary: Boolean) : CardValidationError(R.string.card_error_empty) {
        val fallbackMessageRes = R.string.card_error_expiry
    }

    class CvcError : CardValidationError(R.string.card_error_cvc)
}

/** A new card for the order's total: its fields are checked before the card goes back to the checkout. */
@InjectViewState
class ChooseCardPresenter @Inject constructor(
    private val getLastObtainedCartUseCase: GetLastObtainedCartUseCase
) : BasePresenter<ChooseCardView>() {
    /**
     * Empty until setPublicKey is called.
     */
    private var publicKey = ""
    private var number = ""
    private var holder = ""
    private var expiry = ""
    private var cvc = ""
    private var isSaved = false

    override fun onFirstViewAttach() {
        super.onFirstViewAttach()
        getLastObtainedCartUseCase.execute(object : UseCaseCallback<Cart> {
            override fun onSuccess(result: Cart) = viewState.showTotalAmount(result.total.toFloat())

            // If the total fails to load, the amount stays unshown and entering the card is not
            // blocked.
            override fun onError(error: Throwable) {}
        }, null)
    }

    fun setPublicKey(value: String) {
        publicKey = value
    }

    fun setCardNumber(value: String) {
        // Separators added by a formatted field are dropped, so "4111 1111 1111 1111" is stored as
        // 16 digits.
        number = value.filter(Char::isDigit)
    }

    fun setCardholderName(value: String) {
        // Trimmed so that a name made only of spaces becomes empty and fails the name check.
        holder = value.trim()
    }

    fun setExpiry(value: String) {
        expiry = value
    }

    fun setCvc(value: String) {
        cvc = value
    }

    fun setSaveCard(value: Boolean) {
        isSaved = value
    }

    /** Refuses a number that fails its check digit, an empty name, an expiry past or malformed, a CVC of other than three digits. */
    fun pay() {
        // Only the first failing field is reported, in the order number, name, expiry, CVC.
        val error = when {
            // The length is checked first, so isLuhnValid never runs on an empty number; an empty
            // number gives NumberError(true).
            number.length !in 13..19 || !isLuhnValid(number) -> CardValidationError.NumberError(number.isEmpty())
            holder.isEmpty() -> CardValidationError.NameError()
            // Gives ExpiryError(true) for an empty expiry and ExpiryError(false) for one that is
            // malformed or past.
            !isExpiryValid(expiry) -> CardValidationError.ExpiryError(expiry.isEmpty())
            // Exactly three digits are required, so a four-digit code fails.
            !cvc.matches(Regex("\\d{3}")) -> CardValidationError.CvcError()
            else -> null
        }
        if (error != null) return viewState.showValidationError(error)
        // The view gets the cryptogram, the last four digits, the name and the save flag. The full
        // number, the expiry and the CVC are passed on only inside the cryptogram.
        val cryptogram = CardCryptogram.create(number, expiry, cvc, publicKey)
        viewState.showCardChosen(PaymentCard(cryptogram, number.takeLast(4), holder, isSaved))
    }

    /** The card number's check digit (Luhn). */
    private fun isLuhnValid(digits: String): Boolean = digits.reversed().mapIndexed { i, c ->
        val d = c.digitToInt() * (if (i % 2 == 1) 2 else 1)
        // Counting from the right, every second digit is doubled and 9 is taken off any result
        // above 9. For 4111111111111111 the doubled ones give 7×2 plus 8 from the 4, the rest give
        // 8, so the sum is 30 and the number passes.
        if (d > 9) d - 9 else d
    }.sum() % 10 == 0

    /** "MM/YY" of this month or later: a card is good to the end of its month. */
    private fun isExpiryValid(value: String): Boolean {
        // Requires a month from 01 to 12, a slash and a two-digit year; a single-digit month or a
        // missing slash fails here.
        if (!value.matches(Regex("(0[1-9]|1[0-2])/\\d\\d"))) return false
        val now = java.util.Calendar.getInstance()
        // Both sides count months since year zero: MM/YY becomes (2000+YY)×12+MM, and
        // Calendar.MONTH is zero-based, hence the +1, so a card that ends in the current month
        // still passes.
        val month = (2000 + value.substring(3).toInt()) * 12 + value.substring(0, 2).toInt()
        return month >= now.get(java.util.Calendar.YEAR) * 12 + now.get(java.util.Calendar.MONTH) + 1
    }
}

/**
 * Supplies Moxy with a new ChooseCardViewState for ChooseCardPresenter.
 */
class `ChooseCardPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = mvp.ChooseCardViewState()
}
