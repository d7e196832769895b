/*
 * Binds EditProfileFlowFragment's presenter property to an EditProfilePresenter for Moxy, through
 * one field under the tag "presenter".
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.EditProfilePresenter

class `EditProfileFlowFragment$$PresentersBinder` : PresenterBinder<EditProfileFlowFragment>() {
    override fun getPresenterFields(): List<PresenterField<in EditProfileFlowFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<EditProfileFlowFragment>("presenter", null, EditProfilePresenter::class.java) {
        override fun bind(target: EditProfileFlowFragment, presenter: MvpPresenter<*>) {
            // The cast accepts only an EditProfilePresenter. The fragment's providePresenter must
            // return one, or binding throws ClassCastException.
            target.presenter = presenter as EditProfilePresenter
        }

        override fun providePresenter(delegated: EditProfileFlowFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
