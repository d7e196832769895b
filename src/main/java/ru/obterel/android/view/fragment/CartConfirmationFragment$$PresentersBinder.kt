/*
 * Describes the one Moxy presenter field of CartConfirmationFragment: its tag is "presenter" and
 * its class is CartConfirmationPresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartConfirmationPresenter

class `CartConfirmationFragment$$PresentersBinder` : PresenterBinder<CartConfirmationFragment>() {
    override fun getPresenterFields(): List<PresenterField<in CartConfirmationFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CartConfirmationFragment>("presenter", null, CartConfirmationPresenter::class.java) {
        override fun bind(target: CartConfirmationFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CartConfirmationPresenter
        }

        // Moxy asks for a presenter only when none is stored under the tag. bind then writes the
        // cast result into the fragment.
        override fun providePresenter(delegated: CartConfirmationFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
