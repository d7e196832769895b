package ru.obterel.android.view.component

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import ru.obterel.android.R

/** The drawer's chat button; a dot at its end marks unread messages. */
class NotificationButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatTextView(context, attrs) {
    fun setNotificationShowing(showing: Boolean) {
        setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (showing) R.drawable.notification_dot else 0, 0)
    }
}
