/*
 * Moxy binder for CartPaymentFragment's only presenter, a CartPaymentPresenter kept under the tag
 * "presenter".
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartPaymentPresenter

class `CartPaymentFragment$$PresentersBinder` : PresenterBinder<CartPaymentFragment>() {
    override fun getPresenterFields(): List<PresenterField<in CartPaymentFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CartPaymentFragment>("presenter", null, CartPaymentPresenter::class.java) {
        override fun bind(target: CartPaymentFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CartPaymentPresenter
        }

        // Creation goes through the fragment's providePresenter, which Moxy calls only when
        // nothing is stored under the tag. bind then casts the result and assigns it.
        override fun providePresenter(delegated: CartPaymentFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
