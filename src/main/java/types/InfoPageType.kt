/*
 * Numbers the backend's info pages and turns a page id back into an entry.
 */
package types

/** The backend's information pages: [code] is the page id of GET info/page/{id}, [key] its type. */
enum class InfoPageType(val code: Int, val key: String) {
    PRIVATE_POLICY(1, "private_policy"),
    DATA_PROCESSING(2, "data_processing"),
    BONUS_CARD(3, "bonus_card"),
    DELIVERY_CONDITIONS(4, "delivery_conditions");

    companion object {
        /**
         * An unknown code, such as 7, falls back to PRIVATE_POLICY rather than failing.
         */
        fun fromCode(code: Int): InfoPageType = values().firstOrNull { it.code == code } ?: PRIVATE_POLICY
    }
}
