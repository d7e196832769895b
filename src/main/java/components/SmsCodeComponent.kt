/*
 * Lets SmsFragment receive its dependencies through a single inject call.
 */
package components

import ru.obterel.android.view.fragment.SmsFragment

/** The code screen's component. */
interface SmsCodeComponent {
    fun inject(fragment: SmsFragment)
}
