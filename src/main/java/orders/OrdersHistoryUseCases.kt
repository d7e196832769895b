/*
 * Pages through the order history and shares order changes between screens. OrderSubject is one
 * shared stream: onNext publishes an order, the plain subscribe hears every later one, and the
 * per-order subscribe merges a polling loop with that id's published changes, all on the main
 * thread.
 */
package orders

import entity.Order
import entity.OrdersPage
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import ru.obterel.android.data.net.service.ApiService
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import ru.obterel.android.data.net.ApiMethods
import usecase.UseCase
import javax.inject.Inject
import javax.inject.Singleton

/** Page [params] (from 0) of the user's orders, cancelled ones included (GET orders/list). */
class GetOrdersPageUseCase @Inject constructor(private val api: ApiMethods) : UseCase<OrdersPage, Int>() {
    /**
     * Offset is page times PAGE_SIZE: page 2 asks for 20 orders from offset 40, and a null page
     * counts as page 0.
     */
    override fun build(params: Int?): Single<OrdersPage> =
        api.getOrders(PAGE_SIZE, (params ?: 0) * PAGE_SIZE, true, true).map { OrdersPage(it.orders, it.total) }

    companion object {
        const val PAGE_SIZE = 20
    }
}

/** Orders whose state changed (pushes, ratings): screens listing orders follow it. */
@Singleton
class OrderSubject @Inject constructor(private val api: ApiService) {
    /**
     * A PublishSubject keeps no last value, so a subscriber gets only orders published after it
     * subscribes.
     */
    private val subject = PublishSubject.create<Order>()

    fun onNext(order: Order) = subject.onNext(order)

    fun subscribe(observer: Observer<Order>) = subject.observeOn(AndroidSchedulers.mainThread()).subscribe(observer)

    /**
     * Follows one order: GET orders/details/{id} at once and every [POLL_SECONDS] (a failed poll waits for the
     * next), and the changes told to [onNext].
     */
    fun subscribe(observer: Observer<Order>, orderId: Int) = Observable.interval(0, POLL_SECONDS, TimeUnit.SECONDS)
        .concatMap {
            // concatMap runs one request at a time in tick order, and turning an error into an
            // empty stream keeps the interval from ending.
            api.getOrderById(orderId, true, true).subscribeOn(Schedulers.io()).toObservable()
                .map<Order> { it }.onErrorResumeNext(Observable.empty())
        }
        .mergeWith(subject.filter { it.id == orderId })
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(observer)

    companion object {
        const val POLL_SECONDS = 30L
    }
}
