/*
 * Keeps null as null, and copies each method's code and name into a PaymentTypeModel in the same
 * order.
 */
package mappers

import entity.PaymentMethod
import javax.inject.Inject
import ru.obterel.android.model.PaymentTypeModel

/** The ways to pay a tip that the backend offers for an order, as the tips screen takes them. */
class PaymentMapper @Inject constructor() {
    fun map(methods: List<PaymentMethod>?): List<PaymentTypeModel>? = methods?.map { PaymentTypeModel(it.code, it.name) }
}
