/*
 * Member injection for the product card dialog and the combo-items selector fragment, served by
 * AppComponent.
 */
package di

import ru.obterel.android.view.dialog.CartItemDialog
import ru.obterel.android.view.fragment.SelectorOfComboMenuItemsFragment

/** The product card and its combo chooser. */
interface CartItemComponent {
    fun inject(dialog: CartItemDialog)

    fun inject(fragment: SelectorOfComboMenuItemsFragment)
}
