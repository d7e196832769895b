package navigation

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import javax.inject.Inject
import javax.inject.Singleton

/** A screen the router can open: a key and the fragment it shows. */
open class FragmentScreen(val screenKey: String, private val creator: () -> Fragment) {
    fun createFragment(): Fragment = creator()
}

sealed class Command {
    class Forward(val screen: FragmentScreen) : Command()
    class NewRoot(val screen: FragmentScreen) : Command()
    object Back : Command()
}

interface Navigator {
    fun applyCommands(commands: List<Command>)
}

/** Keeps the commands given while no navigator is attached (the activity is paused). */
@Singleton
class NavigatorHolder @Inject constructor() {
    private var navigator: Navigator? = null
    private val pending = mutableListOf<Command>()

    fun setNavigator(navigator: Navigator) {
        this.navigator = navigator
        if (pending.isNotEmpty()) {
            val commands = pending.toList()
            pending.clear()
            navigator.applyCommands(commands)
        }
    }

    fun removeNavigator() {
        navigator = null
    }

    internal fun execute(command: Command) {
        navigator?.applyCommands(listOf(command)) ?: pending.add(command)
    }
}

/** The app's router: screens go forward, become the new root, or the top one closes. */
@Singleton
open class Router @Inject constructor(private val holder: NavigatorHolder) {
    fun navigateTo(screen: FragmentScreen) = holder.execute(Command.Forward(screen))

    fun newRootScreen(screen: FragmentScreen) = holder.execute(Command.NewRoot(screen))

    fun exit() = holder.execute(Command.Back)

    private val resultListeners = mutableMapOf<String, (Any) -> Unit>()

    /** Waits for one result under [key] from a screen opened by this router. */
    fun setResultListener(key: String, listener: (Any) -> Unit) {
        resultListeners[key] = listener
    }

    /** Hands [data] to the listener waiting under [key], once. */
    fun sendResult(key: String, data: Any) {
        resultListeners.remove(key)?.invoke(data)
    }
}

/** Shows screens as fragments in one container; a screen's key is its back-stack name. */
open class FragmentNavigator(
    private val activity: FragmentActivity,
    fragmentManager: FragmentManager?,
    private val containerId: Int
) : Navigator {
    private val fragmentManager = fragmentManager ?: activity.supportFragmentManager

    override fun applyCommands(commands: List<Command>) {
        fragmentManager.executePendingTransactions()
        for (command in commands) when (command) {
            is Command.Forward -> fragmentManager.beginTransaction()
                .replace(containerId, command.screen.createFragment(), command.screen.screenKey)
                .addToBackStack(command.screen.screenKey)
                .commit()
            is Command.NewRoot -> {
                fragmentManager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                fragmentManager.beginTransaction()
                    .replace(containerId, command.screen.createFragment(), command.screen.screenKey)
                    .commit()
            }
            Command.Back ->
                if (fragmentManager.backStackEntryCount > 0) fragmentManager.popBackStack() else activity.finish()
        }
    }
}
