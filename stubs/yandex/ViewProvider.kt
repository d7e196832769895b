// Stand-in for Yandex MapKit's view icons (com.yandex.runtime.ui_view): keeps the view; no snapshot is drawn.
package com.yandex.runtime.ui_view

import android.view.View

class ViewProvider(val view: View, val cacheable: Boolean) {
    fun snapshot() {}
}
