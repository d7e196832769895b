/*
 * Builds a fresh hint balloon with the same style on every call; each balloon lives only as long
 * as the fragment's current view.
 */
package util

import androidx.fragment.app.Fragment
import com.skydoves.balloon.Balloon

/** Hint balloons of a screen, gone with the screen's view. */
object BalloonHelper {
    fun fromResource(fragment: Fragment, text: Int): Balloon = fromText(fragment, fragment.getString(text))

    fun fromText(fragment: Fragment, text: CharSequence): Balloon = Balloon.Builder(fragment.requireContext()).apply {
        setText(text)
        setPadding(8)
        setWidthRatio(0.8f)
        setBackgroundColorResource(ru.obterel.android.R.color.gray_90)
        // viewLifecycleOwner throws outside the fragment's view lifetime, so call this only while
        // the view exists.
        setLifecycleOwner(fragment.viewLifecycleOwner)
    }.build()
}
