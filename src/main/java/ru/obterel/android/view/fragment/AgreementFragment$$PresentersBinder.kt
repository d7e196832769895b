/*
 * Lets Moxy supply AgreementFragment's presenter. A single field binding gets the presenter from
 * the fragment's createPresenter and stores it into the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.AgreementPresenter

class `AgreementFragment$$PresentersBinder` : PresenterBinder<AgreementFragment>() {

    override fun getPresenterFields(): List<PresenterField<in AgreementFragment>> {
        val fields: MutableList<PresenterField<in AgreementFragment>> = ArrayList(1)
        fields.add(AgreementPresenterFieldBinding())
        return fields
    }

    inner class AgreementPresenterFieldBinding :
        PresenterField<AgreementFragment>("presenter", null, AgreementPresenter::class.java) {
        override fun bind(target: AgreementFragment, presenter: MvpPresenter<*>) {
            // The cast matches the AgreementPresenter class given to the field.
            target.presenter = presenter as AgreementPresenter
        }

        override fun providePresenter(delegated: AgreementFragment): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }
}
