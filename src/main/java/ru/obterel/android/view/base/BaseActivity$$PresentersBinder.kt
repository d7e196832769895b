/*
 * Tells Moxy how to give BaseActivity its BaseActivityPresenter: the activity's
 * createActivityPresenter builds it, and bind casts it into the activity's presenter field.
 */
package ru.obterel.android.view.base

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.BaseActivityPresenter

class `BaseActivity$$PresentersBinder` : PresenterBinder<BaseActivity>() {
    override fun getPresenterFields(): List<PresenterField<in BaseActivity>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<BaseActivity>("presenter", null, BaseActivityPresenter::class.java) {
        override fun bind(target: BaseActivity, presenter: MvpPresenter<*>) {
            // The cast matches the presenter class declared to PresenterField.
            target.presenter = presenter as BaseActivityPresenter
        }

        override fun providePresenter(delegated: BaseActivity): MvpPresenter<*> = delegated.createActivityPresenter()
    }
}
