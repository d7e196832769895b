/*
 * Moxy binder of DepartmentsListFragment. Its single presenter field, tagged "presenter", holds a
 * DepartmentPresenter that the fragment creates in providePresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.DepartmentPresenter

class `DepartmentsListFragment$$PresentersBinder` : PresenterBinder<DepartmentsListFragment>() {
    override fun getPresenterFields(): List<PresenterField<in DepartmentsListFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<DepartmentsListFragment>("presenter", null, DepartmentPresenter::class.java) {
        override fun bind(target: DepartmentsListFragment, presenter: MvpPresenter<*>) {
            // The fragment's field is typed DepartmentPresenter, so bind casts to that class and
            // any other class throws.
            target.presenter = presenter as DepartmentPresenter
        }

        override fun providePresenter(delegated: DepartmentsListFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
