/*
 * Binds SavedCardsFragment's presenter for Moxy. An anonymous field descriptor asks the fragment
 * for the instance and assigns it to the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.SavedCardsPresenter

class `SavedCardsFragment$$PresentersBinder` : PresenterBinder<SavedCardsFragment>() {
    override fun getPresenterFields(): List<PresenterField<in SavedCardsFragment>> = listOf(
        object : PresenterField<SavedCardsFragment>("presenter", null, SavedCardsPresenter::class.java) {
            override fun bind(target: SavedCardsFragment, presenter: MvpPresenter<*>) {
                // Throws ClassCastException if the presenter is not a SavedCardsPresenter.
                target.presenter = presenter as SavedCardsPresenter
            }

            override fun providePresenter(delegated: SavedCardsFragment): MvpPresenter<*> = delegated.providePresenter()
        })
}
