/*
 * Shows one image full size in a dialog whose whole view is a bare ImageView, loaded from the URL
 * kept in the arguments.
 */
package ru.obterel.android.view.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import util.AvatarLoader

/** An image of the chat, full size. */
class ImagePreviewDialog : DialogFragment() {
    /**
     * The arguments must come from createArguments. Without any arguments, requireArguments throws
     * IllegalStateException.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ImageView(requireContext()).also { AvatarLoader.load(it, requireArguments().getString(ARG_URL)) }

    companion object {
        private const val ARG_URL = "url"

        fun createArguments(url: String) = Bundle().apply { putString(ARG_URL, url) }
    }
}
