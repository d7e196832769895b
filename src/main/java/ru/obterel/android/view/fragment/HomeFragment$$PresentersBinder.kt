/*
 * Lets Moxy hand HomeFragment its HomePresenter from the catalog presenters. One field tagged
 * "presenter" is created by the fragment's providePresenter and assigned by bind.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.catalog.HomePresenter

class `HomeFragment$$PresentersBinder` : PresenterBinder<HomeFragment>() {
    override fun getPresenterFields(): List<PresenterField<in HomeFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<HomeFragment>("presenter", null, HomePresenter::class.java) {
        override fun bind(target: HomeFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as HomePresenter
        }

        // Runs only when Moxy keeps no presenter under the tag yet.
        override fun providePresenter(delegated: HomeFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
