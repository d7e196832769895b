package ru.obterel.android.view.component

// TEMP: stand-in for PromoEventCard (J15) so CartDeliveryPresenter compiles before the card is in the
// build; delete this file when bringing PromoEventCard.kt in.
class PromoEventCard {
    enum class PromoType(val type: String) {
        DISCOUNT("order_discount"),
        GIFT("gift"),
        DISH("catalog_discount"),
        UNSELECTED_GIFT("")
    }
}
