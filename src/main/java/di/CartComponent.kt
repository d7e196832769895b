/*
 * Member injection for the cart delivery fragment and its additions dialog, served by
 * AppComponent.
 */
package di

import ru.obterel.android.view.dialog.CartAdditionalDialog
import ru.obterel.android.view.fragment.CartDeliveryFragment

/** The cart screen's component. */
interface CartComponent {
    fun inject(fragment: CartDeliveryFragment)

    fun inject(dialog: CartAdditionalDialog)
}
