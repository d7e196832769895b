/*
 * Supplies Moxy's presenter binding for FinishedOrderFragment. The fragment creates the presenter,
 * Moxy stores it under the field's tag, and bind hands it back through a cast.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.FinishedOrderPresenter

/**
 * This binds the fragment's "presenter" field to a FinishedOrderPresenter.
 */
class `FinishedOrderFragment$$PresentersBinder` : PresenterBinder<FinishedOrderFragment>() {

    /**
     * Returns a one-element mutable list through the read-only List type.
     */
    override fun getPresenterFields(): List<PresenterField<in FinishedOrderFragment>> = mutableListOf(PresenterFieldBinding())

    inner class PresenterFieldBinding : PresenterField<FinishedOrderFragment>("presenter", null, FinishedOrderPresenter::class.java) {

        // bind accepts a nullable presenter here, but the cast to a non-null type throws on null,
        // just as it does on a presenter of another class.
        override fun bind(target: FinishedOrderFragment, presenter: MvpPresenter<*>?) {
            target.presenter = presenter as FinishedOrderPresenter
        }

        // Creation is delegated to the fragment so that its order id gets set.
        override fun providePresenter(delegated: FinishedOrderFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
