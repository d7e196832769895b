// Stand-in for Yandex MapKit's view icons (com.yandex.runtime.ui_view): no snapshot of the view is drawn.
package com.yandex.runtime.ui_view

import android.view.View

class ViewProvider(view: View, cacheable: Boolean) {
    fun snapshot() {}
}
