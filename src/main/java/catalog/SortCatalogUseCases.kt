package catalog

import android.content.Context
import io.reactivex.Single
import javax.inject.Inject
import models.Settings2
import ru.obterel.android.R
import settings.CatalogPreferences
import usecase.UseCase

/** The catalog layouts the sort dialog offers, and the one in use. */
class CatalogSortModel @Inject constructor(private val context: Context) : UseCase<Pair<List<Settings2>, Settings2>, Unit>() {
    override fun build(params: Unit?): Single<Pair<List<Settings2>, Settings2>> = Single.fromCallable {
        val mode = CatalogPreferences(context).getCatalogMode()
        OPTIONS to (OPTIONS.firstOrNull { it.mode == mode } ?: OPTIONS[0])
    }

    companion object {
        val OPTIONS = listOf(
            Settings2(CatalogAdapter.MODE_GRID, R.string.sort_catalog_grid),
            Settings2(CatalogAdapter.MODE_ROWS, R.string.sort_catalog_rows)
        )
    }
}

/** Keeps the chosen catalog layout; the home catalog is built with it. */
class SendSortCatalogUseCase @Inject constructor(private val context: Context) : UseCase<Boolean, Settings2>() {
    override fun build(params: Settings2?): Single<Boolean> = Single.fromCallable {
        CatalogPreferences(context).setCatalogMode(params!!.mode)
        true
    }
}
