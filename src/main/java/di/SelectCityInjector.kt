/*
 * Member injection for the delivery flow's screens and dialogs. AppComponent extends this
 * interface, so the map, the city picker and the address search all draw on its singleton graph.
 */
package di

import ru.obterel.android.feature.address.view.city.SelectCityDialog
import ru.obterel.android.feature.address.view.city.SelectCityFragment
import ru.obterel.android.feature.address.view.map.SelectAddressOnMapFragment
import ru.obterel.android.view.activity.SelectDeliveryFlowFragment

/** The delivery flow's component: the flow screen, the map with its address search, and the city list. */
interface SelectCityInjector {
    fun inject(fragment: SelectDeliveryFlowFragment)

    fun inject(fragment: SelectAddressOnMapFragment)

    fun inject(fragment: SelectCityFragment)

    fun inject(dialog: SelectCityDialog)

    fun inject(dialog: ru.obterel.android.feature.address.view.search.SelectDeliverySearchDialog)

    /**
     * Also declared in CheckoutComponent and MainScreensComponent; the identical declarations
     * become one method in AppComponent.
     */
    fun inject(dialog: ru.obterel.android.view.dialog.StopListDialog)
}
