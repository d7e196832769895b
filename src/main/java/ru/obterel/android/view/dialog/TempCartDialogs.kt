package ru.obterel.android.view.dialog

import androidx.fragment.app.DialogFragment

// TEMP: stand-ins for CartAdditionalDialog (J14) and PromoConfirmationDialog (J15) so CartDeliveryFragment
// compiles before they are in the build; delete this file when bringing those in.
class CartAdditionalDialog : DialogFragment() {
    companion object {
        fun newInstance() = CartAdditionalDialog()
    }
}

class PromoConfirmationDialog : DialogFragment() {
    companion object {
        fun newInstance(promo: String, inActivePromo: String) = PromoConfirmationDialog()
    }
}
