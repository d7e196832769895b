/*
 * Gives a fragment that shows its own screens a navigator holder and a router of its own. Both are
 * in FragmentScope, so a component of that scope has one pair, separate from the app's singleton
 * router.
 */
package modules

import androidx.fragment.app.Fragment
import dagger.Module
import dagger.Provides
import javax.inject.Scope
import navigation.NavigatorHolder
import navigation.Router

/**
 * Marks objects that live as long as one component built with FragmentModule.
 */
@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class FragmentScope

/** A fragment that shows screens of its own: its router and navigator holder. */
@Module
class FragmentModule(private val fragment: Fragment) {
    /**
     * A new holder is built here rather than injected, so commands of this router reach only this
     * fragment's navigator.
     */
    @Provides
    @FragmentScope
    fun holder(): NavigatorHolder = NavigatorHolder()

    /**
     * The router is tied to the holder above, not to the app's holder.
     */
    @Provides
    @FragmentScope
    fun router(holder: NavigatorHolder): Router = Router(holder)
}
