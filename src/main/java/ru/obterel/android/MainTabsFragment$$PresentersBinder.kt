/*
 * Tells Moxy how to fill the fragment's burgerMenuPresenter. getPresenterFields lists that one
 * field, providePresenter takes the instance from the fragment's createPresenter, and bind stores
 * it back into the fragment once Moxy has it.
 */
package ru.obterel.android

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.BurgerMenuPresenter

class `MainTabsFragment$$PresentersBinder` : PresenterBinder<MainTabsFragment>() {
    class BurgerMenuPresenterField :
        PresenterField<MainTabsFragment>("burgerMenuPresenter", null, BurgerMenuPresenter::class.java) {
        override fun bind(target: MainTabsFragment, presenter: MvpPresenter<*>) {
            // The cast holds because this field declared BurgerMenuPresenter as its presenter
            // class.
            target.burgerMenuPresenter = presenter as BurgerMenuPresenter
        }

        /**
         * The presenter comes from the fragment's createPresenter, so Moxy uses the injected
         * instance instead of creating its own.
         */
        override fun providePresenter(delegated: MainTabsFragment): MvpPresenter<*> {
            return delegated.createPresenter()
        }
    }

    override fun getPresenterFields(): List<PresenterField<in MainTabsFragment>> {
        // Capacity 1 matches the single presenter field.
        return ArrayList<PresenterField<in MainTabsFragment>>(1).apply {
            add(BurgerMenuPresenterField())
        }
    }
}
