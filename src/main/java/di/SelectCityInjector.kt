package di

import ru.obterel.android.feature.address.view.city.SelectCityDialog
import ru.obterel.android.feature.address.view.city.SelectCityFragment

/** The delivery flow's component: the flow screen, the map and the city list. */
interface SelectCityInjector {
    fun inject(fragment: SelectCityFragment)

    fun inject(dialog: SelectCityDialog)
}
