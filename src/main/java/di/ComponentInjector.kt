package di

import ru.obterel.android.view.fragment.MessagesFragment

/** The support chat. */
interface ComponentInjector {
    fun inject(fragment: MessagesFragment)
}
