/*
 * Moxy binder for SelectCityFragment's single presenter field: providePresenter delegates creation
 * to the fragment's createPresenter, and bind casts the presenter Moxy supplies to
 * SelectCityPresenter and writes it into the fragment's presenter field.
 */
package ru.obterel.android.feature.address.view.city

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField

class `SelectCityFragment$$PresentersBinder` : PresenterBinder<SelectCityFragment>() {

    override fun getPresenterFields(): List<PresenterField<in SelectCityFragment>> {
        val fields = ArrayList<PresenterField<in SelectCityFragment>>(1)
        fields.add(PresenterBinding())
        return fields
    }

    inner class PresenterBinding : PresenterField<SelectCityFragment>(
        "presenter", null,
        SelectCityPresenter::class.java
    ) {
        override fun bind(target: SelectCityFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as SelectCityPresenter
        }

        /**
         * Delegating to the fragment lets it push its current city argument into the presenter
         * before returning it.
         */
        override fun providePresenter(delegated: SelectCityFragment): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }
}
