/*
 * Lets the messages fragment take its fields from AppComponent's graph.
 */
package di

import ru.obterel.android.view.fragment.MessagesFragment

/** The support chat. */
interface ChatComponent {
    fun inject(fragment: MessagesFragment)
}
