/*
 * Gives Moxy the map fragment's single presenter field. Moxy takes the instance from
 * createPresenter and hands it back through bind into the fragment's presenter property.
 */
package ru.obterel.android.feature.address.view.map

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapPresenter

/** Binds the injected presenter through the fragment's provider. */
class `SelectAddressOnMapFragment$$PresentersBinder` : PresenterBinder<SelectAddressOnMapFragment>() {
    override fun getPresenterFields(): List<PresenterField<in SelectAddressOnMapFragment>> = listOf(Binding())

    inner class Binding : PresenterField<SelectAddressOnMapFragment>("presenter", null, SelectAddressOnMapPresenter::class.java) {
        override fun bind(target: SelectAddressOnMapFragment, presenter: MvpPresenter<*>) {
            // The cast matches the SelectAddressOnMapPresenter class that the field declares.
            target.presenter = presenter as SelectAddressOnMapPresenter
        }

        override fun providePresenter(delegated: SelectAddressOnMapFragment): MvpPresenter<*> = delegated.createPresenter()
    }
}
