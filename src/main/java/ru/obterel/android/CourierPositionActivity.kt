/*
 * Opens the courier position screen for one order. start puts the order number into the launching
 * intent, and onCreate reads it back to build the root screen, using an empty string when the
 * extra is missing.
 */
package ru.obterel.android

import android.content.Context
import android.content.Intent
import android.os.Bundle
import ru.obterel.android.view.base.BaseActivity

class CourierPositionActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs only on a fresh start, so recreating the activity doesn't route the same intent a
        // second time.
        if (savedInstanceState == null) {
            router.newRootScreen(NavigationScreens.courierPositionScreen(intent.getStringExtra(ARG_ORDER_NUMBER) ?: ""))
        }
    }

    companion object {
        private const val ARG_ORDER_NUMBER = "ARG_ORDER_NUMBER"

        fun start(context: Context, orderNumber: String) {
            context.startActivity(Intent(context, CourierPositionActivity::class.java).apply {
                putExtra(ARG_ORDER_NUMBER, orderNumber)
            })
        }
    }

}
