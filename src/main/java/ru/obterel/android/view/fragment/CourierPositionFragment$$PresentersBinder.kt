/*
 * Connects CourierPositionFragment to its CourierPositionPresenter for Moxy with one field tagged
 * "presenter". The fragment's providePresenter creates the presenter, and bind writes it into the
 * fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CourierPositionPresenter

class `CourierPositionFragment$$PresentersBinder` : PresenterBinder<CourierPositionFragment>() {
    override fun getPresenterFields(): List<PresenterField<in CourierPositionFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CourierPositionFragment>("presenter", null, CourierPositionPresenter::class.java) {
        override fun bind(target: CourierPositionFragment, presenter: MvpPresenter<*>) {
            // The cast throws for any presenter that is not a CourierPositionPresenter.
            target.presenter = presenter as CourierPositionPresenter
        }

        override fun providePresenter(delegated: CourierPositionFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
