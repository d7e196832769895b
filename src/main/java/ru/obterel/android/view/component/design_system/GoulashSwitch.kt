/*
 * Sets up a SwitchCompat from a size attribute read in XML. The attribute's integer picks a
 * SwitchSize value by ordinal. L and M each set their own minimum width and thumb and track
 * drawables. The view background is cleared after the size is applied.
 */
package ru.obterel.android.view.component.design_system

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.appcompat.widget.SwitchCompat
import ru.obterel.android.R

class GoulashSwitch (context: Context, attrs: AttributeSet?) : SwitchCompat(context, attrs) {

    init {
        setSwitchSize(attrs)
        removeBackground()
    }

    private fun removeBackground() {
        setBackground(null)
    }

    private fun setSwitchSize(attrs: AttributeSet?) {

        val typedArray: TypedArray = context
            .obtainStyledAttributes(attrs, R.styleable.GoulashSwitchSettings, 0, 0)

        // Attribute index 0 is read as an ordinal into SwitchSize; 0 is used when the attribute is
        // absent.
        when (SwitchSize.values()[typedArray.getInt(0, 0)]) {
            SwitchSize.L -> {
                setSwitchMinWidth(typedArray.resources.getDimensionPixelSize(R.dimen.size_switch_large))

                setThumbResource(R.drawable.toggle_switch_large_thumb)
                setTrackResource(R.drawable.toggle_switch_large_track)
            }
            SwitchSize.M -> {
                setSwitchMinWidth(typedArray.resources.getDimensionPixelSize(R.dimen.size_switch_medium))

                setThumbResource(R.drawable.custom_switch_medium_thumb)
                setTrackResource(R.drawable.custom_switch_medium_track)
            }
        }

        // Done only after both branches, since the resources above are read through the typed
        // array.
        typedArray.recycle()
    }
}
