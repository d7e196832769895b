/*
 * Lets Moxy fill EditAddressesDialog's presenter property. The one field listed, tagged
 * "presenter", gets its EditAddressesPresenter from the dialog's own providePresenter, and bind
 * writes it back into the dialog.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.EditAddressesPresenter

/** Binds the injected presenter through the fragment's provider. */
class `EditAddressesDialog$$PresentersBinder` : PresenterBinder<EditAddressesDialog>() {
    override fun getPresenterFields(): List<PresenterField<in EditAddressesDialog>> = listOf(Binding())

    inner class Binding : PresenterField<EditAddressesDialog>("presenter", null, EditAddressesPresenter::class.java) {
        override fun bind(target: EditAddressesDialog, presenter: MvpPresenter<*>) {
            // A presenter of any other class makes this cast throw ClassCastException.
            target.presenter = presenter as EditAddressesPresenter
        }

        override fun providePresenter(delegated: EditAddressesDialog): MvpPresenter<*> = delegated.providePresenter()
    }
}
