package model

import android.net.Uri

/** A photo picked from the gallery ([uri]) and uploaded under the attachment [id]. */
data class AttachedImage(val uri: Uri, val id: Int)
