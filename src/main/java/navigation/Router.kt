/*
 * Routes screen changes as commands. Router turns each call into a Command and hands it to
 * NavigatorHolder. The holder passes the command straight to the attached navigator, or keeps it
 * until one is set. FragmentNavigator carries commands out with fragment transactions in one
 * container. The router also keeps one-shot result listeners by key, so a screen can send a value
 * back to the one that opened it.
 */
package navigation

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import javax.inject.Inject
import javax.inject.Singleton

/** A screen the router can open: a key and the fragment it shows. */
open class FragmentScreen(val screenKey: String, private val creator: () -> Fragment) {
    /**
     * Calls the creator each time, so every show gets a new fragment.
     */
    fun createFragment(): Fragment = creator()

    /** Whether the screen starts a flow of its own; none of the app's screens does yet. */
    open fun isRoot(): Boolean = false
}

typealias Screen = FragmentScreen

typealias Holder = NavigatorHolder

typealias AppRouter = Router

/**
 * Forward adds a screen, NewRoot clears the stack first, Replace swaps the top one, BackTo returns
 * to a key, and Back closes the top one.
 */
sealed class Command {
    class Forward(val screen: FragmentScreen) : Command()
    class NewRoot(val screen: FragmentScreen) : Command()
    class Replace(val screen: FragmentScreen) : Command()
    class BackTo(val screen: FragmentScreen) : Command()
    object Back : Command()
}

interface Navigator {
    fun applyCommands(commands: List<Command>)
}

/** Keeps the commands given while no navigator is attached (the activity is paused). */
@Singleton
class NavigatorHolder @Inject constructor() {
    /**
     * Null while paused; commands then go to pending.
     */
    private var navigator: Navigator? = null
    /**
     * Commands are kept in the order they were given.
     */
    private val pending = mutableListOf<Command>()

    fun setNavigator(navigator: Navigator) {
        this.navigator = navigator
        if (pending.isNotEmpty()) {
            // The list is copied and cleared before it is applied, so commands given while
            // applying go to the navigator directly and are not applied twice.
            val commands = pending.toList()
            pending.clear()
            navigator.applyCommands(commands)
        }
    }

    fun removeNavigator() {
        // Later commands are queued until setNavigator is called again.
        navigator = null
    }

    internal fun execute(command: Command) {
        // Each command goes alone when a navigator is attached; otherwise it is appended to the
        // queue.
        navigator?.applyCommands(listOf(command)) ?: pending.add(command)
    }
}

/** The app's router: screens go forward, become the new root, or the top one closes. */
@Singleton
open class Router @Inject constructor(private val holder: NavigatorHolder) {
    fun navigateTo(screen: FragmentScreen) = holder.execute(Command.Forward(screen))

    fun newRootScreen(screen: FragmentScreen) = holder.execute(Command.NewRoot(screen))

    /**
     * Back pops the stack, or else exits the parent router or finishes the activity, as
     * FragmentNavigator decides.
     */
    fun exit() = holder.execute(Command.Back)

    /** The main shell, with its catalog, as the new root. */
    fun openCatalog() = newRootScreen(ru.obterel.android.NavigationScreens.mainScreen())

    /** Replaces the top screen by [screen], keeping the screens below it. */
    fun replaceScreen(screen: FragmentScreen) = holder.execute(Command.Replace(screen))

    /** Closes the screens above [screen]; the back stack is left as it is when [screen] is not in it. */
    fun backTo(screen: FragmentScreen) = holder.execute(Command.BackTo(screen))

    /**
     * One listener per key; setting a new one replaces the old, and removing the navigator does
     * not clear them.
     */
    private val resultListeners = mutableMapOf<String, (Any) -> Unit>()

    /** Waits for one result under [key] from a screen opened by this router. */
    fun setResultListener(key: String, listener: (Any) -> Unit) {
        resultListeners[key] = listener
    }

    /** Hands [data] to the listener waiting under [key], once. */
    fun sendResult(key: String, data: Any) {
        // The listener is removed before it runs, so it fires at most once; with no listener the
        // data is dropped.
        resultListeners.remove(key)?.invoke(data)
    }
}

/** Shows screens as fragments in one container; a screen's key is its back-stack name. */
open class FragmentNavigator(
    private val activity: FragmentActivity,
    fragmentManager: FragmentManager?,
    private val containerId: Int
) : Navigator {
    /**
     * With no manager given, the activity's own manager is used.
     */
    private val fragmentManager = fragmentManager ?: activity.supportFragmentManager

    /** The router that closes this navigator's owner when back is pressed on its first screen. */
    private var parentRouter: Router? = null

    /** A nested navigator in [containerId] of [fragmentManager]; back on its first screen goes to [router]. */
    constructor(activity: FragmentActivity, router: Router, containerId: Int, fragmentManager: FragmentManager) :
        this(activity, fragmentManager, containerId) {
        // Only the nested constructor sets it, so the primary one finishes the activity instead.
        parentRouter = router
    }

    /** Called before each transaction that shows [nextFragment] for [screen] is committed. */
    protected open fun prepareTransaction(
        screen: Screen,
        fragmentTransaction: FragmentTransaction,
        currentFragment: Fragment?,
        nextFragment: Fragment
    ) {}

    /** A dialog screen shows as a dialog over the current one, under its key. */
    private fun show(screen: FragmentScreen, addToBackStack: Boolean) {
        // A new fragment is made for every show.
        val next = screen.createFragment()
        // A dialog is neither put into the container nor into the back stack, so addToBackStack
        // does not apply to it.
        if (next is DialogFragment) return next.show(fragmentManager, screen.screenKey)
        val transaction = fragmentManager.beginTransaction()
        // The current fragment is null while the container is empty.
        prepareTransaction(screen, transaction, fragmentManager.findFragmentById(containerId), next)
        transaction.replace(containerId, next, screen.screenKey)
        if (addToBackStack) transaction.addToBackStack(screen.screenKey)
        // commit runs later, not right away.
        transaction.commit()
    }

    override fun applyCommands(commands: List<Command>) {
        // A screen may ask for the next one from its onCreate, while the manager runs its own
        // transaction; a forward step is only queued, so it does not wait for pending ones.
        if (commands.any { it !is Command.Forward }) fragmentManager.executePendingTransactions()
        for (command in commands) when (command) {
            is Command.Forward -> show(command.screen, true)
            is Command.NewRoot -> {
                // Pops the whole stack synchronously; the root is then shown without a back stack
                // entry, so Back on it goes to the parent router or finishes the activity.
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                show(command.screen, false)
            }
            is Command.Replace ->
                if (fragmentManager.backStackEntryCount > 0) {
                    // The top entry is popped and the new screen is added, so the depth stays the
                    // same: a stack of A and B becomes A and C.
                    fragmentManager.popBackStackImmediate()
                    show(command.screen, true)
                } else show(command.screen, false)
            is Command.BackTo -> fragmentManager.popBackStack(command.screen.screenKey, 0)
            Command.Back -> when {
                // Pops asynchronously, as any other commit.
                fragmentManager.backStackEntryCount > 0 -> fragmentManager.popBackStack()
                // On its first screen a nested navigator closes its owner through the parent
                // router.
                parentRouter != null -> parentRouter!!.exit()
                else -> activity.finish()
            }
        }
    }
}
