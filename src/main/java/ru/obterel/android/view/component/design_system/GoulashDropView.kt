/*
 * A vertical collapsible section made of an inflated header (title, counter and arrow) and at most
 * one content child added from XML or through addView. The content sits at index 1 and is shown or
 * hidden according to the expanded flag. The initial title and expanded state come from the
 * GoulashDropView attributes. A header click or expand() goes through toggle, which flips the flag
 * and swaps the arrow. When content exists, toggle also starts a delayed transition on the parent
 * before changing the content's visibility.
 */
package ru.obterel.android.view.component.design_system

import androidx.transition.ChangeBounds
import androidx.transition.Fade
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat

import ru.obterel.android.databinding.GoulashDropBinding

import extensions.invisible
import extensions.visible

import ru.obterel.android.R

class GoulashDropView : LinearLayoutCompat {

    private val binding = GoulashDropBinding.inflate(
        LayoutInflater.from(context),
        this
    )

    var title: CharSequence?
        get() = binding.title.text
        set(value) {
            binding.title.text = value
        }

    var count = 0
        set(value) {
            field = value
            updateCount()
        }

    private var expanded = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL

        val a = context.obtainStyledAttributes(attrs, R.styleable.GoulashDropView)

        title = a.getString(0)

        expanded = a.getBoolean(1, false)

        updateIcon()

        bindClick()

        a.recycle()
    }

    private fun animateParentTransition() {
        // Without a parent there is nothing to animate; toggle still changes the visibility
        // directly.
        val viewGroup = parent as? ViewGroup ?: return
        // This must be called before the visibility change so the transition captures the starting
        // layout.
        TransitionManager.beginDelayedTransition(viewGroup, transitionSet)
    }

    private fun bindClick() {
        binding.header.setOnClickListener {
            toggle()
        }
    }

    private fun updateCount() {
        // Zero hides the counter with invisible, which keeps its space. Any other value, including
        // a negative one, is shown as text.
        if (count == 0) {
            binding.count.invisible()
        } else {
            binding.count.text = count.toString()
            binding.count.visible()
        }
    }

    private fun updateIcon() {
        // The up arrow is shown while expanded and the down arrow while collapsed.
        if (expanded) {
            binding.arrow.setImageResource(collapsedIconRes)
        } else {
            binding.arrow.setImageResource(expandedIconRes)
        }
    }

    override fun addView(child: View?, index: Int, params: ViewGroup.LayoutParams?) {
        // The first child added, from the binding, keeps its own visibility. The next child
        // becomes the content and takes its visibility from expanded. Any further child makes
        // error throw an IllegalStateException.
        if (childCount > 1) {
            error("GoulashDropView can host only one direct child")
        } else {
            if (childCount != 0) {
                child?.visibility = if (expanded) View.VISIBLE else View.GONE
            }
            super.addView(child, index, params)
        }
    }

    /**
     * Returns the content only when exactly two children exist. Without content, toggle just flips
     * the flag and the arrow.
     */
    private fun getDropView() = if (childCount != 2) {
        null
    } else {
        getChildAt(1)
    }

    private fun toggle() {
        // The flag and the arrow change even when there is no content to show.
        expanded = !expanded
        updateIcon()

        val dropView = getDropView()
            ?: return
        animateParentTransition()
        dropView.visibility = if (expanded) {
            VISIBLE
        } else {
            GONE
        }
    }

    /**
     * Does nothing if the section is already expanded, so repeated calls leave it as it is.
     */
    fun expand() {
        if (!expanded) {
            toggle()
        }
    }

    companion object {
        private val expandedIconRes = R.drawable.ic_goulash_arrow_down
        private val collapsedIconRes = R.drawable.ic_goulash_arrow_up
    }

    /**
     * Built on the first toggle that reaches a parent. Fade in MODE_OUT only animates views that
     * disappear, over 300 ms, while ChangeBounds moves the remaining views over 200 ms.
     */
    private val transitionSet: TransitionSet by lazy {
        TransitionSet().apply {
            addTransition(
                Fade().apply {
                    mode = Fade.MODE_OUT
                    duration = 300
                }
            )
            addTransition(ChangeBounds().setDuration(200))
        }
    }
}
