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
