/*
 * Holds Moxy's presenter binders for two fragments, LoginFromCartFragment and SmsFragment. Each
 * binder lists one field tagged "presenter" whose presenter the fragment makes in
 * providePresenter. bind casts that presenter to LoginFromCartPresenter or SmsCodePresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.LoginFromCartPresenter
import ru.obterel.android.presenter.SmsCodePresenter

class `LoginFromCartFragment$$PresentersBinder` : PresenterBinder<LoginFromCartFragment>() {
    override fun getPresenterFields(): List<PresenterField<in LoginFromCartFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<LoginFromCartFragment>("presenter", null, LoginFromCartPresenter::class.java) {
        override fun bind(target: LoginFromCartFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as LoginFromCartPresenter
        }

        // Moxy calls this only when it holds no presenter for this tag yet.
        override fun providePresenter(delegated: LoginFromCartFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}

/**
 * The code screen's binder. Its presenter class is SmsCodePresenter, so a presenter of another
 * type fails the cast in bind.
 */
class `SmsFragment$$PresentersBinder` : PresenterBinder<SmsFragment>() {
    override fun getPresenterFields(): List<PresenterField<in SmsFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<SmsFragment>("presenter", null, SmsCodePresenter::class.java) {
        override fun bind(target: SmsFragment, presenter: MvpPresenter<*>) {
            target.presenter = presenter as SmsCodePresenter
        }

        override fun providePresenter(delegated: SmsFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
