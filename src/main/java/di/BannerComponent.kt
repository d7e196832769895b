/*
 * Declares two injection interfaces for the stories screens, one for the pager and one for each
 * page; AppComponent extends both.
 */
package di

import ru.obterel.android.view.fragment.banners.BannerFragment
import ru.obterel.android.view.fragment.banners.BannerPagerFragment

/** The stories pager's component. */
interface BannerComponent {
    fun inject(fragment: BannerPagerFragment)
}

/** The component of a stories page (BannerFragment). */
interface FragmentComponent {
    fun inject(fragment: BannerFragment)
}
