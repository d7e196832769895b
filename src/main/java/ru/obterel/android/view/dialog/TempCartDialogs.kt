package ru.obterel.android.view.dialog

import androidx.fragment.app.DialogFragment

// TEMP: stand-in for CartAdditionalDialog (J14) so CartDeliveryFragment compiles before it is in the
// build; delete this file when bringing CartAdditionalDialog.kt in.
class CartAdditionalDialog : DialogFragment() {
    companion object {
        fun newInstance() = CartAdditionalDialog()
    }
}
