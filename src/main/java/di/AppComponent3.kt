package di

import ru.obterel.android.view.dialog.SearchDishDialog
import ru.obterel.android.view.dialog.SortCatalogDialog
import ru.obterel.android.view.fragment.BonusDetailsFragment
import ru.obterel.android.view.fragment.BonusProgramFragment

/** The home screen's dialogs: dish search and catalog sort. */
interface AppComponent3 {
    fun inject(dialog: SearchDishDialog)

    fun inject(dialog: SortCatalogDialog)

    fun inject(fragment: BonusProgramFragment)

    fun inject(fragment: BonusDetailsFragment)
}
