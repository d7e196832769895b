package ru.obterel.android.model

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** A modifier chosen for a dish before: its id, name and count. */
@Parcelize
data class ItemInfo(val id: Int, val name: String?, val count: Int) : Parcelable
