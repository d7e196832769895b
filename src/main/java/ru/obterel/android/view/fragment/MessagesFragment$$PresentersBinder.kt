/*
 * Moxy binder for MessagesFragment's one presenter field, with tag "presenter" and class
 * MessagesPresenter. The fragment creates the presenter in providePresenter, and bind casts it
 * into the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.MessagesPresenter

class `MessagesFragment$$PresentersBinder` : PresenterBinder<MessagesFragment>() {
    override fun getPresenterFields(): List<PresenterField<in MessagesFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<MessagesFragment>("presenter", null, MessagesPresenter::class.java) {
        override fun bind(target: MessagesFragment, presenter: MvpPresenter<*>) {
            // A presenter of any other class fails this cast with ClassCastException.
            target.presenter = presenter as MessagesPresenter
        }

        override fun providePresenter(delegated: MessagesFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
