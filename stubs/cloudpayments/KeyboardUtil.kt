// Stands in for the CloudPayments SDK's keyboard helper (ru.cloudpayments.sdk.util), which is not
// served here: hides the soft keyboard through the platform's InputMethodManager.
package ru.cloudpayments.sdk.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Activity.hideKeyboard() {
    val view = currentFocus ?: View(this)
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
}
