package ru.obterel.android.view.fragment

// TEMP: stand-in for the rating dialog (J33) until it is in the build.

import androidx.fragment.app.DialogFragment

class RatingOrderRedesignFragment : DialogFragment() {
    companion object {
        fun newInstance(orderId: Int, ratingForOrder: Float = 0f) = RatingOrderRedesignFragment()
    }
}
