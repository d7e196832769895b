/*
 * Carries one payment method type as a result value.
 */
package payment

import entity.PaymentMethod

class PaymentTypeResult(val paymentMethod: PaymentMethod.Type)
