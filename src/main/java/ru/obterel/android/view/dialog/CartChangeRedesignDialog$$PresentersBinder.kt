package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartChangePresenter

class `CartChangeRedesignDialog$$PresentersBinder` : PresenterBinder<CartChangeRedesignDialog>() {
    override fun getPresenterFields(): List<PresenterField<in CartChangeRedesignDialog>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CartChangeRedesignDialog>("presenter", null, CartChangePresenter::class.java) {
        override fun bind(target: CartChangeRedesignDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CartChangePresenter
        }

        override fun providePresenter(delegated: CartChangeRedesignDialog): MvpPresenter<*> = delegated.providePresenter()
    }
}
