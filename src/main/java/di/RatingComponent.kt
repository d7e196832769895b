/*
 * Member injection for the order rating fragment and its per-component rating dialog, both
 * resolved by AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.dialog.rating_score.RatingOrderProductComponentsDialog
import ru.obterel.android.view.fragment.RatingOrderRedesignFragment

/** The order rating dialog and its component ratings. */
interface RatingComponent {
    fun inject(fragment: RatingOrderRedesignFragment)
    fun inject(dialog: RatingOrderProductComponentsDialog)
}
