/*
 * Loads the home catalog again and pushes it to CatalogSubject so the home screen redraws.
 */
package catalog

import io.reactivex.Single
import javax.inject.Inject
import usecase.UseCase

/** Loads the catalog of the cached city again and hands it to the home screen. */
class UpdateCatalogUseCase @Inject constructor(
    private val getHomeCatalogUseCase: GetHomeCatalogUseCase,
    private val catalogSubject: CatalogSubject
) : UseCase<Boolean, Unit>() {
    /**
     * The request runs inside this Single, and CatalogSubject gets the Result before the caller
     * gets true.
     */
    override fun build(params: Unit?): Single<Boolean> =
        getHomeCatalogUseCase.build(null).doOnSuccess(catalogSubject::onNext).map { true }
}
