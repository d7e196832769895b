package filter

import android.text.InputFilter

/** Takes no more than [max] characters. */
class MaxLengthFilter(max: Int) : InputFilter.LengthFilter(max)
