/*
 * Gives Moxy DepartmentsMapFragment's one presenter field, tagged "presenter". Its
 * DepartmentsMapPresenter comes from the profile presenter package and is built by the fragment's
 * providePresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.profile.DepartmentsMapPresenter

class `DepartmentsMapFragment$$PresentersBinder` : PresenterBinder<DepartmentsMapFragment>() {
    override fun getPresenterFields(): List<PresenterField<in DepartmentsMapFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<DepartmentsMapFragment>("presenter", null, DepartmentsMapPresenter::class.java) {
        override fun bind(target: DepartmentsMapFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as DepartmentsMapPresenter
        }

        // Moxy calls this only when no presenter is stored under the tag; bind then assigns the
        // result.
        override fun providePresenter(delegated: DepartmentsMapFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
