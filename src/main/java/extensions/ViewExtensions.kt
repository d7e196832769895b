/*
 * Short visibility setters and a dp conversion for views. show and visible both set VISIBLE. hide,
 * gone and setVisible(false) set GONE, which frees the view's room, while inVisible and invisible
 * keep it.
 */
package extensions

import android.view.View

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.inVisible() {
    visibility = View.INVISIBLE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.setVisible(value: Boolean) {
    visibility = if (value) View.VISIBLE else View.GONE
}

/** This many dp in pixels. */
val Int.dp: Int
    get() = (this * android.content.res.Resources.getSystem().displayMetrics.density).toInt()

/** [value] dp in pixels. */
fun dp(value: Int): Int = value.dp

fun View.gone() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}
