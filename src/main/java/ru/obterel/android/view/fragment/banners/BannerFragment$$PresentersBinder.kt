/*
 * Tells Moxy how BannerFragment gets its BannerNewPresenter. The binder lists one field
 * descriptor. Its providePresenter asks the fragment for the instance, and its bind assigns that
 * instance to the fragment's presenter property.
 */
package ru.obterel.android.view.fragment.banners

import moxy.MvpPresenter
import moxy.PresenterBinder
import moxy.presenter.PresenterField
import ru.obterel.android.presenter.banners.BannerNewPresenter

class `BannerFragment$$PresentersBinder` : PresenterBinder<BannerFragment>() {

    override fun getPresenterFields(): MutableList<PresenterField<in BannerFragment>> {
        // Builds a new list with a new inner descriptor on every call. Each descriptor holds a
        // reference to this binder.
        return mutableListOf(PresenterFieldBinding())
    }

    inner class PresenterFieldBinding :
        PresenterField<BannerFragment>("presenter", null, BannerNewPresenter::class.java) {
        override fun bind(target: BannerFragment, presenter: MvpPresenter<*>) {
            // The cast requires a BannerNewPresenter and throws ClassCastException for anything
            // else.
            target.presenter = presenter as BannerNewPresenter
        }
        override fun providePresenter(delegated: BannerFragment): MvpPresenter<*> {
            // Presenter creation is delegated to the fragment's @ProvidePresenter method, which
            // applies the page id.
            return delegated.createPresenter()
        }
    }

}
