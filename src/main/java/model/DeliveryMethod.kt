/*
 * Says how an order reaches the user; the SerializedName texts are what Gson reads and writes for
 * each type.
 */
package model

import com.google.gson.annotations.SerializedName

data class DeliveryMethod(
    val type: DeliveryType? = null
) {
    enum class DeliveryType {
        @SerializedName("delivery") DELIVERY,
        @SerializedName("self") SELF,
        @SerializedName("self_car") SELF_CAR
    }
}
