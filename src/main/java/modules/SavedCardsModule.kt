/*
 * Lets Dagger inject, as its view, the saved cards screen the module was built with.
 */
package modules

import dagger.Module
import dagger.Provides
import views.SavedCardsView

/** The saved cards screen, as its view. */
@Module
class SavedCardsModule(private val view: SavedCardsView) {
    /**
     * Returns the view as given, with no scope.
     */
    @Provides
    fun view(): SavedCardsView = view
}
