/*
 * Fetches a promo page by id and keeps only its banners.
 */
package catalog

import entity.Banner
import io.reactivex.Single
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** The stories of a promo page (GET info/promoPage/{id}). */
class GetPromoPageUseCase @Inject constructor(private val api: ApiService) : UseCase<List<Banner>, Int>() {
    /**
     * A null id makes build throw a NullPointerException.
     */
    override fun build(params: Int?): Single<List<Banner>> = api.getPromoPage(params!!).map { it.banners }
}
