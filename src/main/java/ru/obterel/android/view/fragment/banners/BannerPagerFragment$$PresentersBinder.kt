/*
 * Tells Moxy how BannerPagerFragment gets its BannersPagerPresenter. The fragment's
 * createPresenter makes it, and bind stores it in the fragment's presenter property.
 */
package ru.obterel.android.view.fragment.banners

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.banners.BannersPagerPresenter

class `BannerPagerFragment$$PresentersBinder` : PresenterBinder<BannerPagerFragment>() {
    override fun getPresenterFields(): List<PresenterField<in BannerPagerFragment>> = listOf(PresenterBinding())

    inner class PresenterBinding : PresenterField<BannerPagerFragment>("presenter", null, BannersPagerPresenter::class.java) {
        override fun bind(target: BannerPagerFragment, presenter: MvpPresenter<*>) {
            // The cast throws ClassCastException unless the presenter is a BannersPagerPresenter.
            target.presenter = presenter as BannersPagerPresenter
        }

        override fun providePresenter(delegated: BannerPagerFragment): MvpPresenter<*> = delegated.createPresenter()
    }
}
