/*
 * Wires TagsDialog's presenter property for Moxy through one anonymous field. The dialog's
 * createPresenter makes the TagsDialogPresenter, and bind casts it and stores it.
 */
package ru.obterel.android.view.dialog

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.TagsDialogPresenter

class `TagsDialog$$PresentersBinder` : PresenterBinder<TagsDialog>() {
    override fun getPresenterFields(): MutableList<PresenterField<in TagsDialog>> =
        mutableListOf(object : PresenterField<TagsDialog>("presenter", null, TagsDialogPresenter::class.java) {
            override fun bind(target: TagsDialog, presenter: MvpPresenter<*>) {
                // Any presenter that is not a TagsDialogPresenter makes the cast throw.
                target.presenter = presenter as TagsDialogPresenter
            }

            override fun providePresenter(delegated: TagsDialog): MvpPresenter<*> = delegated.createPresenter()
        })
}
