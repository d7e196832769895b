/*
 * Pairs the cities the backend delivers to with the ways to get an order.
 */
package city

import delivery.DeliveryOption
import io.reactivex.Single
import javax.inject.Inject
import model.DeliveryMethod.DeliveryType
import models.City
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase

/** The cities the backend delivers to (GET cities/list) and the ways to get an order. */
class DeliveryUseCase @Inject constructor(private val api: ApiMethods) : UseCase<Pair<List<City>, List<DeliveryOption>>, Unit>() {
    /**
     * The delivery options are not fetched: one DeliveryOption is built per DeliveryType value, in
     * enum order.
     */
    override fun build(params: Unit?): Single<Pair<List<City>, List<DeliveryOption>>> =
        api.cities().map { it.cities to DeliveryType.values().map(::DeliveryOption) }
}
