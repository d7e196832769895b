/*
 * Tells Moxy how to fill the presenter field of SearchFeedbackDialog. getPresenterFields returns a
 * single descriptor for the field "presenter" with no tag. Its providePresenter takes the instance
 * from the dialog, and bind casts it back and assigns it.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SearchFeedbackPresenter

/**
 * Привязка презентера к диалогу для Moxy
 */
class `SearchFeedbackDialog$$PresentersBinder` : PresenterBinder<SearchFeedbackDialog>() {
    override fun getPresenterFields(): MutableList<PresenterField<in SearchFeedbackDialog>> {
        return mutableListOf<PresenterField<in SearchFeedbackDialog>>().apply {
            add(SearchFeedbackPresenterField())
        }
    }

    inner class SearchFeedbackPresenterField :
        PresenterField<SearchFeedbackDialog>("presenter", null, SearchFeedbackPresenter::class.java) {

        override fun bind(target: SearchFeedbackDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as SearchFeedbackPresenter
        }


        /**
         * The dialog returns its own injected presenter, which is why
         * SearchFeedbackDialog.onCreate injects before it calls super.onCreate.
         */
        override fun providePresenter(delegated: SearchFeedbackDialog): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }

}
