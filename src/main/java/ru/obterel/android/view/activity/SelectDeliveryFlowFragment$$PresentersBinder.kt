/*
 * Gives Moxy one presenter field for SelectDeliveryFlowFragment, tagged "presenter", with no
 * presenter id and typed as SelectDeliveryFlowPresenter.
 */
package ru.obterel.android.view.activity

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.select_city.SelectDeliveryFlowPresenter

/** Binds the injected presenter through the fragment's provider. */
class `SelectDeliveryFlowFragment$$PresentersBinder` : PresenterBinder<SelectDeliveryFlowFragment>() {
    override fun getPresenterFields(): List<PresenterField<in SelectDeliveryFlowFragment>> = listOf(Binding())

    inner class Binding : PresenterField<SelectDeliveryFlowFragment>("presenter", null, SelectDeliveryFlowPresenter::class.java) {
        override fun bind(target: SelectDeliveryFlowFragment, presenter: MvpPresenter<*>) {
            // Moxy passes the presenter back here after providing it, and the cast matches the
            // class given to PresenterField.
            target.presenter = presenter as SelectDeliveryFlowPresenter
        }

        // Building the presenter is left to the fragment's createPresenter.
        override fun providePresenter(delegated: SelectDeliveryFlowFragment): MvpPresenter<*> = delegated.createPresenter()
    }
}
