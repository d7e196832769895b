package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CancelOrderDialogPresenter

class `CancelOrderDialog$$PresentersBinder` : PresenterBinder<CancelOrderDialog>() {
    override fun getPresenterFields(): List<PresenterField<in CancelOrderDialog>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CancelOrderDialog>("presenter", null, CancelOrderDialogPresenter::class.java) {
        override fun bind(target: CancelOrderDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as CancelOrderDialogPresenter
        }

        override fun providePresenter(delegated: CancelOrderDialog): MvpPresenter<*> = delegated.createPresenter()
    }
}
