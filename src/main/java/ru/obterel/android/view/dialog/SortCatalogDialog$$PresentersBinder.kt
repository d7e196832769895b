/*
 * Tells Moxy how to fill the presenter field of SortCatalogDialog. The one descriptor it returns
 * is keyed "presenter" with no tag. providePresenter asks the dialog's createPresenter for the
 * instance, and bind casts the result and assigns it back.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SortCatalogPresenter

/**
 * Привязка презентера к диалогу для Moxy
 */
class `SortCatalogDialog$$PresentersBinder` : PresenterBinder<SortCatalogDialog>() {
    override fun getPresenterFields(): MutableList<PresenterField<in SortCatalogDialog>> =
        mutableListOf<PresenterField<in SortCatalogDialog>>().apply {
            add(SortCatalogPresenterField())
        }

    inner class SortCatalogPresenterField :
        PresenterField<SortCatalogDialog>("presenter", null, SortCatalogPresenter::class.java) {
        override fun bind(target: SortCatalogDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as SortCatalogPresenter
        }

        /**
         * Returns the presenter that DI already injected into the dialog, so injection must happen
         * first.
         */
        override fun providePresenter(delegated: SortCatalogDialog): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }

}
