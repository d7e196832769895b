/*
 * Lets the tomorrow-delivery dialog take its fields from AppComponent's graph.
 */
package di

import ru.obterel.android.view.dialog.DeliveryTomorrowDialog

/** The delivery-time dialogs. */
interface DeliveryComponent {
    fun inject(dialog: DeliveryTomorrowDialog)
}
