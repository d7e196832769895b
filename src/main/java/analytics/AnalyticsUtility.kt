/*
 * An injectable set of analytics calls that take plain values: a dish's id, name and price, a
 * quantity or a category, and a source or referrer string. The older calls take prices as Double,
 * while the track calls take Number, so both Int and Double fit. sendEvent pairs an event with a
 * map of string parameters.
 */
package analytics

import javax.inject.Inject

/** Sends the app's analytics events to AppMetrica. */
class AnalyticsUtility @Inject constructor() {
    fun sendDeliveryItemEvent(id: Int, name: String, price: Double, category: Int, source: String) {}

    fun sendCartItemEvent(id: Int, name: String, price: Double, category: Int, source: String) {}

    fun logAddToCart(id: Int, name: String, price: Double, quantity: Double, source: String) {}

    fun logRemoveFromCart(price: Double, id: Int, name: String, source: String) {}

    fun trackDeliveryType(type: model.DeliveryMethod.DeliveryType) {}

    fun sendItemPriceEvent(price: Double, id: Int, name: String, source: String) {}

    fun trackEvent(event: AnalyticsEvent) {}

    fun sendEvent(event: AnalyticsEvent, params: Map<String, String>) {}

    fun trackScreen(screen: String?, source: String?, isModal: Boolean) {}
    fun trackCartItemAdded(id: Int, name: String, price: Number, quantity: Number, referrer: String) {}

    fun trackCatalogItemAdded(id: Int, name: String, price: Number, quantity: Number, referrer: String) {}

    fun trackItemRemoved(price: Number, id: Int, name: String, referrer: String) {}

    fun trackCartCleared() {}

    fun trackCartOpened(itemCount: Int, total: Number) {}
}
