/*
 * Reads and writes the catalog layout kept in CatalogPreferences. The stored value is one of
 * CatalogAdapter's mode strings. Both calls run on subscription through fromCallable.
 */
package catalog

import android.content.Context
import io.reactivex.Single
import javax.inject.Inject
import models.SortCatalogModel
import ru.obterel.android.R
import settings.CatalogPreferences
import usecase.UseCase

/** The catalog layouts the sort dialog offers, and the one in use. */
class GetSortCatalogUseCase @Inject constructor(private val context: Context) : UseCase<Pair<List<SortCatalogModel>, SortCatalogModel>, Unit>() {
    override fun build(params: Unit?): Single<Pair<List<SortCatalogModel>, SortCatalogModel>> = Single.fromCallable {
        val mode = CatalogPreferences(context).getCatalogMode()
        // A stored mode that matches no option falls back to OPTIONS[0], the grid.
        OPTIONS to (OPTIONS.firstOrNull { it.mode == mode } ?: OPTIONS[0])
    }

    companion object {
        /**
         * Order matters: the first entry is the fallback layout.
         */
        val OPTIONS = listOf(
            SortCatalogModel(CatalogAdapter.MODE_GRID, R.string.sort_catalog_grid),
            SortCatalogModel(CatalogAdapter.MODE_ROWS, R.string.sort_catalog_rows)
        )
    }
}

/** Keeps the chosen catalog layout; the home catalog is built with it. */
class SendSortCatalogUseCase @Inject constructor(private val context: Context) : UseCase<Boolean, SortCatalogModel>() {
    override fun build(params: SortCatalogModel?): Single<Boolean> = Single.fromCallable {
        // Only the mode string is stored. A null params throws inside the callable and fails the
        // Single.
        CatalogPreferences(context).setCatalogMode(params!!.mode)
        true
    }
}
