/*
 * Binds RegistrationBonusFragment's single presenter field through an anonymous descriptor. The
 * fragment supplies the instance, and bind assigns it to the fragment's presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.RegistrationBonusPresenter

class `RegistrationBonusFragment$$PresentersBinder` : PresenterBinder<RegistrationBonusFragment>() {
    /**
     * Returns a MutableList, which still satisfies the List contract of the base class.
     */
    override fun getPresenterFields(): MutableList<PresenterField<in RegistrationBonusFragment>> =
        mutableListOf(object : PresenterField<RegistrationBonusFragment>("presenter", null, RegistrationBonusPresenter::class.java) {
            override fun bind(target: RegistrationBonusFragment, presenter: MvpPresenter<*>) {
                target.presenter = presenter as RegistrationBonusPresenter
            }

            // Calls the fragment's providePresenter method rather than a createPresenter method.
            override fun providePresenter(delegated: RegistrationBonusFragment): MvpPresenter<*> = delegated.providePresenter()
        })
}
