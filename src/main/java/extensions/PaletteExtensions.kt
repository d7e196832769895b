package extensions

import android.view.View
import androidx.core.content.ContextCompat
import ru.obterel.android.R
import theme.ColorPalette

/** The palette's background of a chosen card. */
fun View.setPaletteBackground(@Suppress("UNUSED_PARAMETER") palette: ColorPalette) =
    setBackgroundColor(ContextCompat.getColor(context, R.color.cart_palette_selected))
