/*
 * Lets Moxy give CartDeliveryFragment its CartDeliveryPresenter through one field under the tag
 * "presenter". The fragment creates the presenter, and bind stores it into the fragment's
 * presenter property.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.CartDeliveryPresenter

class `CartDeliveryFragment$$PresentersBinder` : PresenterBinder<CartDeliveryFragment>() {
    override fun getPresenterFields(): List<PresenterField<in CartDeliveryFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<CartDeliveryFragment>("presenter", null, CartDeliveryPresenter::class.java) {
        override fun bind(target: CartDeliveryFragment, presenter: MvpPresenter<*>) {
            // A presenter of another class would make this cast throw.
            target.presenter = presenter as CartDeliveryPresenter
        }

        override fun providePresenter(delegated: CartDeliveryFragment): MvpPresenter<*> = delegated.providePresenter()
    }
}
