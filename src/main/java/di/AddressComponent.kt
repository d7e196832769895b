/*
 * Declares member injection for the saved-addresses screen and its edit dialog, implemented by
 * AppComponent, which extends this interface.
 */
package di

import ru.obterel.android.view.dialog.EditAddressesDialog
import ru.obterel.android.view.fragment.SavedAddressesRedesignFragment

/** The saved addresses and their editor. */
interface AddressComponent {
    fun inject(fragment: SavedAddressesRedesignFragment)

    fun inject(dialog: EditAddressesDialog)
}
