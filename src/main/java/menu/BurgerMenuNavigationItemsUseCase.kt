/*
 * Loads the sidebar menu entries. Callers get the threading already set: the request runs on io
 * and results arrive on the main thread.
 */
package menu

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import ru.obterel.android.data.net.service.ApiService

/** The backend's sidebar menu, loaded on io and answered on the main thread. */
class BurgerMenuNavigationItemsUseCase @Inject constructor(private val api: ApiService) {
    fun execute(): Single<List<BurgerMenuItem>> = api.getBurgerMenuNavigationItems()
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
}
