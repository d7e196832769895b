/*
 * Wraps AppCompatResources to load a ColorStateList by resource id; the result may be null.
 */
package colors

import android.content.Context
import android.content.res.ColorStateList
import androidx.appcompat.content.res.AppCompatResources

object ColorStateLists {
    fun get(context: Context, id: Int): ColorStateList? = AppCompatResources.getColorStateList(context, id)
}
