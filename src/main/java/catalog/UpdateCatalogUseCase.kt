package catalog

import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** Loads the catalog of the cached city again. */
class UpdateCatalogUseCase @Inject constructor(
    private val api: ApiService,
    private val cache: AppCache
) : UseCase<Boolean, Unit>() {
    override fun build(params: Unit?): Single<Boolean> =
        api.getCatalog(cache.getCityId().takeIf { it != -1 }, cache.getScreenWidth()).map { true }
}
