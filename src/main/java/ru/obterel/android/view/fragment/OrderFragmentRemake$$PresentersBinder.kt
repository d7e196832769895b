/*
 * Connects OrderFragmentRemake to Moxy. The binder exposes one PresenterField for the fragment's
 * presenter property. That field is created with a null tag and typed as OrderPresenter.
 */
package ru.obterel.android.view.fragment

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.OrderPresenter

class `OrderFragmentRemake$$PresentersBinder` : PresenterBinder<OrderFragmentRemake>() {
    inner class PresenterFieldBinding : PresenterField<OrderFragmentRemake>("presenter",
        null,
        OrderPresenter::class.java)
    {
        override fun bind(target: OrderFragmentRemake, presenter: MvpPresenter<*>) {
            target.presenter = presenter as OrderPresenter
        }

        /**
         * Moxy gets the instance from the fragment's own providePresenter. bind then casts it back
         * to OrderPresenter and stores it in the fragment's presenter field.
         */
        override fun providePresenter(delegated: OrderFragmentRemake): MvpPresenter<*> {
            return delegated.providePresenter()
        }
    }

    override fun getPresenterFields(): MutableList<PresenterField<in OrderFragmentRemake>> {
        return mutableListOf(PresenterFieldBinding())
    }
}
