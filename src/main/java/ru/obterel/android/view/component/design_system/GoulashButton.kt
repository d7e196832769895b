package ru.obterel.android.view.component.design_system

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** The design system's button. */
class GoulashButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs)
