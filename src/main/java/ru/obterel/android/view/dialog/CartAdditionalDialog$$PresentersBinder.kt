package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartDeliveryAdditionalPresenter

/** Binds CartAdditionalDialog's presenter field; the presenter comes from its createPresenter. */
class `CartAdditionalDialog$$PresentersBinder` : PresenterBinder<CartAdditionalDialog>() {
    override fun getPresenterFields(): MutableList<PresenterField<in CartAdditionalDialog>> = mutableListOf(PresenterFieldBinding())

    inner class PresenterFieldBinding : PresenterField<CartAdditionalDialog>("presenter", null, CartDeliveryAdditionalPresenter::class.java) {
        override fun bind(target: CartAdditionalDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CartDeliveryAdditionalPresenter
        }

        override fun providePresenter(delegated: CartAdditionalDialog): MvpPresenter<*> = delegated.createPresenter()
    }
}
