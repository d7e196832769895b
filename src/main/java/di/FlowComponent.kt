/*
 * Lets the agreement fragment take its fields through AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.fragment.AgreementFragment

/** The screens of a flow: the information pages. */
interface FlowComponent {
    fun inject(fragment: AgreementFragment)
}
