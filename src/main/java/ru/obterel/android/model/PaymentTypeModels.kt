/*
 * Parcelable payment values. The model carries one type as the backend lists it, and its accessors
 * turn its nullable fields into what callers need. The extended model wraps it with its place in a
 * choice list.
 */
package ru.obterel.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * A way to pay the cart, as the backend lists it: code (cash, online, gpay, sbp) and shown name; a card paid in the
 * app is sent as a cryptogram made with the gateway's [publicKey].
 */
@Parcelize
data class PaymentTypeModel(
    val code: String? = null,
    val name: String? = null,
    val publicKey: String? = null,
    val gateway: String? = null
) : Parcelable {
    fun typeCode(): String? = code

    /**
     * A type without a name shows an empty title.
     */
    fun title(): String = name.orEmpty()

    /**
     * The code is mapped through SavedPaymentType.fromCode, and the result may be null.
     */
    fun savedType(): payment.SavedPaymentType? = payment.SavedPaymentType.fromCode(code)
}

/** A payment type in the choice list: whether it is the cart's current one and whether it can be picked. */
data class PaymentTypeExtendedModel(
    val type: PaymentTypeModel,
    val isSelected: Boolean = false,
    val isAvailable: Boolean = true
)
