package model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A new card to pay with: its [cryptogram] for the gateway, the last digits to show, and whether to keep it. */
@Parcelize
data class PaymentCard(val cryptogram: String, val lastDigits: String, val holder: String, val isSaved: Boolean) : Parcelable
