/*
 * Binds TipsReceiptFragment's presenter. One descriptor has the fragment provide the instance and
 * writes it into the fragment's presenter property once it is obtained.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.TipsReceiptPresenter

class `TipsReceiptFragment$$PresentersBinder` : PresenterBinder<TipsReceiptFragment>() {
    override fun getPresenterFields(): List<PresenterField<in TipsReceiptFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<TipsReceiptFragment>("presenter", null, TipsReceiptPresenter::class.java) {
        override fun bind(target: TipsReceiptFragment, presenter: MvpPresenter<*>) {
            // Any presenter that is not a TipsReceiptPresenter makes this cast throw
            // ClassCastException.
            target.presenter = presenter as TipsReceiptPresenter
        }

        override fun providePresenter(delegated: TipsReceiptFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
