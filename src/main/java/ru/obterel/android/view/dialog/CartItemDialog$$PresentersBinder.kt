package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartItemPresenter

class `CartItemDialog$$PresentersBinder` : PresenterBinder<CartItemDialog>() {
    override fun getPresenterFields(): List<PresenterField<in CartItemDialog>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CartItemDialog>("presenter", null, CartItemPresenter::class.java) {
        override fun bind(target: CartItemDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CartItemPresenter
        }

        override fun providePresenter(delegated: CartItemDialog): MvpPresenter<*> = delegated.providePresenter()
    }
}
