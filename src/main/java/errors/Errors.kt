/*
 * Turns backend HTTP failures into typed errors, and declares the other error types that ordering
 * and service code throw.
 */
package errors

import com.google.gson.JsonParser
import retrofit2.HttpException

/** An error status from the backend, with the `detail` text of its answer. */
sealed class ApiError(val detail: String?) : Exception(detail) {
    class ClientErrorException(detail: String?) : ApiError(detail)
    class ServerErrorException(detail: String?) : ApiError(detail)

    companion object {
        /**
         * Reads the error body as JSON and takes its detail string. A missing body, a body that is
         * not an object, or one without a string detail all leave detail null, because runCatching
         * swallows the failure.
         */
        fun from(e: HttpException): ApiError {
            val detail = runCatching {
                JsonParser.parseString(e.response()?.errorBody()?.string()).asJsonObject.get("detail").asString
            }.getOrNull()
            // Status 500 and up gives ServerErrorException and anything lower gives
            // ClientErrorException. For example, 422 becomes a client error.
            return if (e.code() >= 500) ServerErrorException(detail) else ClientErrorException(detail)
        }
    }
}

/** The backend's error status as an [ApiError]; any other error as it is. */
fun Throwable.asApiError(): Throwable = if (this is HttpException) ApiError.from(this) else this

class ServiceException(message: String?) : Exception(message)

class OrderError(val text: String?)

class OrderException(
    message: String?,
    val code: Int? = null,
    val errors: List<OrderError>? = null,
    val order: Order? = null
) : Exception(message) {
    class Order(val errors: List<OrderError>?)

    enum class OrderErrorCode(val code: Int) { INVALID_DEPARTMENT_DELIVERY(12) }
}
