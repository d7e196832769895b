/*
 * Connects LaunchFragment to Moxy through one presenter field tagged "presenter": Moxy gets the
 * instance from createPresenter, which returns the injected LaunchPresenter, and bind casts it
 * back into the fragment's presenter property, throwing ClassCastException for any other type.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.LaunchPresenter

/**
 * Presenters binder for LaunchFragment
 */
class `LaunchFragment$$PresentersBinder` : PresenterBinder<LaunchFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in LaunchFragment>> =
        listOf<PresenterField<in LaunchFragment>>(PresenterFieldBinding()).toMutableList()

    inner class PresenterFieldBinding : PresenterField<LaunchFragment>(
        "presenter",
        null,
        LaunchPresenter::class.java
    ) {
        override fun bind(target: LaunchFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as LaunchPresenter
        }

        override fun providePresenter(delegated: LaunchFragment): MvpPresenter<*> =
            delegated.createPresenter()
    }
}
