/*
 * Tells Moxy how to fill the presenter field of DepartmentsInfoFlowFragment: the fragment's
 * createPresenter builds a DepartmentsInfoPresenter, and bind stores it back on the fragment.
 */
package ru.obterel.android.view.activity

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.profile.DepartmentsInfoPresenter

class `DepartmentsInfoFlowFragment$$PresentersBinder` : PresenterBinder<DepartmentsInfoFlowFragment>() {
    override fun getPresenterFields(): List<PresenterField<in DepartmentsInfoFlowFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<DepartmentsInfoFlowFragment>("presenter", null, DepartmentsInfoPresenter::class.java) {
        override fun bind(target: DepartmentsInfoFlowFragment, presenter: MvpPresenter<*>) {
            // The cast holds because the field declares DepartmentsInfoPresenter as its presenter
            // class.
            target.presenter = presenter as DepartmentsInfoPresenter
        }

        override fun providePresenter(delegated: DepartmentsInfoFlowFragment): MvpPresenter<*> = delegated.createPresenter()
    }
}
