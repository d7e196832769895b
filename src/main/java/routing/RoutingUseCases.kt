/*
 * Two Rx use cases for the map screens: one asks the backend for the courier's route of the
 * current order, and the other asks a routing service for a way through a list of points.
 */
package routing

import android.content.Context
import io.reactivex.Single
import javax.inject.Inject
import response.CourierRoute
import response.OsmRoute
import ru.obterel.android.R
import ru.obterel.android.data.cache.AppCache
import ru.obterel.android.data.net.service.ApiService
import usecase.UseCase

/** GET geo/courierRoute: the courier of the user's current order, positions from the given time (seconds) on. */
class CourierRouteUseCase @Inject constructor(private val api: ApiService, private val cache: AppCache) :
    UseCase<CourierRoute, Long>() {
    /**
     * params may be null and is passed on as it is; the user is identified by the uuid held in the
     * cache.
     */
    override fun build(params: Long?): Single<CourierRoute> = api.getCourierRoute(params, cache.userUuid)
}

/** The routing service's way through [Params.points] (OSRM's route/v1/driving/lon,lat;lon,lat form). */
class OsmRouteUseCase @Inject constructor(private val api: ApiService, context: Context) :
    UseCase<OsmRoute, OsmRouteUseCase.Params>() {
    /** Where the routing service answers: the `route_base_url` setting. */
    val baseUrl: String = context.getString(R.string.route_base_url)

    data class Params(val baseUrl: String, val points: List<OsmRoute.Point>)

    /**
     * params must not be null. Points join as lon,lat pairs split by semicolons, and baseUrl needs
     * its own trailing slash because none is added. For example, base B with (lat 55.7, lon 37.6)
     * and (lat 55.8, lon 37.5) gives B + route/v1/driving/37.6,55.7;37.5,55.8.
     */
    override fun build(params: Params?): Single<OsmRoute> =
        api.getOsmRoute(params!!.baseUrl + "route/v1/driving/" + params.points.joinToString(";") { "${it.lon},${it.lat}" })
}
