/*
 * Builds a text tab with an optional start icon, a fixed-height size and a rounded ripple
 * background. The size comes from an attribute or from setTabSize. initStyle then derives text
 * size, background corner radius and padding from it, and onMeasure forces the height. A single
 * tint list, fixed at construction, colours the start icon. The TintableCompoundDrawablesView
 * methods let compat tinting work on that start drawable only.
 */
package ru.obterel.android.view.component.design_system

import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.shape.ShapeAppearanceModel
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.RippleDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.widget.TintableCompoundDrawablesView
import androidx.core.widget.TextViewCompat
import androidx.appcompat.content.res.AppCompatResources
import ru.obterel.android.R

class GoulashTab @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.lmStyle_Tab,
) : AppCompatTextView(context, attrs, defStyleAttr), TintableCompoundDrawablesView {

    private var tabSize = TabSize.UNSPECIFIED
    /**
     * Resolved once at construction; it is the list used by applyTint and the one returned by
     * getSupportCompoundDrawablesTintList.
     */
    private val tintList: ColorStateList? = AppCompatResources.getColorStateList(context, R.color.icon)


    init {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.GoulashTab)

        // Attribute index 2 is read as a TabSize ordinal (0 = M, 1 = S, 2 = UNSPECIFIED).
        tabSize = TabSize
            .values()[styledAttrs.getInt(2, TabSize.UNSPECIFIED.ordinal)]

        // Only M gets its style in init. S from attributes only changes the measured height here;
        // its text size, background and padding follow from setTabSize.
        if (tabSize == TabSize.M) {
            initStyle()
        }

        // Attribute index 0 holds the icon resource.
        if (styledAttrs.hasValue(0)) {
            setTabIcon(styledAttrs.getResourceId(0, 0))
        }

        styledAttrs.recycle()
    }


    fun setTabIcon(@DrawableRes iconId: Int) {
        setTabIconDrawable(
            if (iconId != 0) AppCompatResources.getDrawable(context, iconId)
            else null
        )
    }

    fun setTabIconDrawable(icon: Drawable?) {
        // The icon becomes the start drawable, and the tint is applied only when there is one.
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        if (icon != null) {
            applyTint()
        }
    }

    /**
     * Unlike init, this applies the style for any size. For UNSPECIFIED it uses the same values as
     * M, but with no fixed height.
     */
    fun setTabSize(size: TabSize) {
        tabSize = size
        initStyle()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (tabSize != TabSize.UNSPECIFIED) {
            // For example, size M makes the height exactly the x5 dimension, whatever height the
            // parent offered; the width spec passes through unchanged.
            val heightSpec = View.MeasureSpec.makeMeasureSpec(getTabSize(), View.MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, heightSpec)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }


    private fun buildBackground() {
        val shape = ShapeAppearanceModel.builder().setAllCornerSizes(getTabCornerRadius()).build()

        val rippleContent = MaterialShapeDrawable(shape)

        // The ripple uses the primary colour over the rounded shape, with no mask layer.
        background = RippleDrawable(AppCompatResources.getColorStateList(context, R.color.primary), rippleContent, null)
        backgroundTintList = AppCompatResources.getColorStateList(context, R.color.surface_tonal_inverted)
    }

    private fun applyTint() {
        TextViewCompat.setCompoundDrawableTintList(this, tintList)
    }

    /**
     * S uses x1_5 horizontal and x1 vertical padding; every other size uses x2 and x2_5.
     */
    private fun applyPadding() = when (tabSize) {
        TabSize.S -> {
            val horizontal = resources.getDimensionPixelSize(R.dimen.x1_5)
            val vertical = resources.getDimensionPixelSize(R.dimen.x1)
            setPaddingRelative(horizontal, vertical, horizontal, vertical)
        }
        else -> {
            val horizontal = resources.getDimensionPixelSize(R.dimen.x2)
            val vertical = resources.getDimensionPixelSize(R.dimen.x2_5)
            setPaddingRelative(horizontal, vertical, horizontal, vertical)
        }
    }

    private fun initStyle() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, getTabTextSize())
        buildBackground()
        applyPadding()
    }

    private fun getTabCornerRadius() = when (tabSize) {
        TabSize.S -> resources.getDimension(R.dimen.r_2xs)
        else -> resources.getDimension(R.dimen.r_xs)
    }

    private fun getTabSize() = when(tabSize) {
        TabSize.S -> resources.getDimension(R.dimen.x4).toInt()
        TabSize.M -> resources.getDimension(R.dimen.x5).toInt()
        // WRAP_CONTENT is returned as a value, but onMeasure never asks for it because it skips
        // UNSPECIFIED.
        TabSize.UNSPECIFIED -> ViewGroup.LayoutParams.WRAP_CONTENT
    }

    private fun getTabTextSize() = when (tabSize) {
        TabSize.S -> resources.getDimension(R.dimen.ts_b2)
        else -> resources.getDimension(R.dimen.ts_b1)
    }


    /**
     * Tints only the start drawable, which is index 0 of compoundDrawablesRelative; nothing
     * happens without an icon.
     */
    override fun setSupportCompoundDrawablesTintList(tint: ColorStateList?) {
        compoundDrawablesRelative
            .firstOrNull()
            ?.let { DrawableCompat.setTintList(it, tint) }
    }

    /**
     * Null when there is no start drawable; otherwise it is always the list from construction, not
     * the last one passed to the setter.
     */
    override fun getSupportCompoundDrawablesTintList(): ColorStateList? {
        compoundDrawablesRelative
            .firstOrNull()
            ?: return null
        return tintList
    }

    override fun setSupportCompoundDrawablesTintMode(tintMode: PorterDuff.Mode?) {
        compoundDrawablesRelative
            .firstOrNull()
            ?.setTintMode(tintMode)
    }

    /**
     * Always SRC_IN, whatever mode was set.
     */
    override fun getSupportCompoundDrawablesTintMode(): PorterDuff.Mode {
        return PorterDuff.Mode.SRC_IN
    }


    enum class TabSize {
        M, S, UNSPECIFIED
    }
}
