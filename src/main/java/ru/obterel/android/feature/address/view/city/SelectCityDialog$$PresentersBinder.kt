/*
 * Moxy binder for SelectCityDialog's single presenter field: providePresenter asks the dialog's
 * createPresenter for the instance, and bind casts what Moxy supplies to SelectCityPresenter and
 * stores it in the dialog's presenter field.
 */
package ru.obterel.android.feature.address.view.city

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

class `SelectCityDialog$$PresentersBinder` : PresenterBinder<SelectCityDialog>() {

    override fun getPresenterFields(): List<PresenterField<in SelectCityDialog>> {
        val fields = ArrayList<PresenterField<in SelectCityDialog>>(1)
        fields.add(PresenterBinding())
        return fields
    }

    inner class PresenterBinding : PresenterField<SelectCityDialog>(
        "presenter", null,
        SelectCityPresenter::class.java
    ) {
        override fun bind(target: SelectCityDialog, presenter: MvpPresenter<*>) {
            target.presenter = presenter as SelectCityPresenter
        }

        /**
         * Creation is left to the dialog so that its current city argument is applied to the
         * presenter first.
         */
        override fun providePresenter(delegated: SelectCityDialog): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }
}
