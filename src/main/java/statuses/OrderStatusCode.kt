package statuses

/** The backend's ids of the order statuses. */
object OrderStatusCode {
    enum class Value(val code: Int) {
        /**
         * The code, not the ordinal, is the backend value. STATUS_ACCEPTED has ordinal 0 but code
         * 1.
         */
        STATUS_ACCEPTED(1), STATUS_COOKING(2), STATUS_STAFFED(3), STATUS_COURIER(4), STATUS_FINISHED(5)
    }
}
