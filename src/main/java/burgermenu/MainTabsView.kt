/*
 * Describes what the drawer presenter can show. MainTabsViewState records each call as a command
 * under the method's name and strategy, then forwards it to the view.
 */
package burgermenu

import model.User
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution
import mvp.CommandViewState
import navitems.NavItem
import settings.Settings
import mvp.AddToEndSingle as AddToEndSingleStrategy
import mvp.OneExecution as OneExecutionStrategy

/** The burger drawer of the main shell. */
interface MainTabsView : MvpView {
    /**
     * Under Moxy's AddToEndSingle, only the latest call of each method is kept and replayed when a
     * view reattaches.
     */
    @AddToEndSingle
    fun showBonusCard(settings: Settings, user: User)

    @AddToEndSingle
    fun showNavItems(items: List<NavItem>)

    @AddToEndSingle
    fun showUser(user: User?)

    @AddToEndSingle
    fun showAddressesCount(count: Int)

    @AddToEndSingle
    fun showNotification(visibility: Boolean)

    /**
     * Under OneExecution, an error is shown once and not replayed on reattach.
     */
    @OneExecution
    fun showError(error: Throwable)
}

/**
 * Each command's strategy matches the annotation on the interface, so both paths treat a call the
 * same way.
 */
class MainTabsViewState : CommandViewState<MainTabsView>(), MainTabsView {
    override fun showBonusCard(settings: Settings, user: User) =
        command("showBonusCard", AddToEndSingleStrategy) { it.showBonusCard(settings, user) }
    override fun showNavItems(items: List<NavItem>) = command("showNavItems", AddToEndSingleStrategy) { it.showNavItems(items) }
    override fun showUser(user: User?) = command("showUser", AddToEndSingleStrategy) { it.showUser(user) }
    override fun showAddressesCount(count: Int) =
        command("showAddressesCount", AddToEndSingleStrategy) { it.showAddressesCount(count) }
    override fun showNotification(visibility: Boolean) =
        command("showNotification", AddToEndSingleStrategy) { it.showNotification(visibility) }
    override fun showError(error: Throwable) = command("showError", OneExecutionStrategy) { it.showError(error) }
}
