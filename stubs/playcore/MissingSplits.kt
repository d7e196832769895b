// Stand-in for Play Core's missing-splits check: an app started here is never missing a split.
package com.google.android.play.core.missingsplits

import android.content.Context

interface MissingSplitsManager {
    fun disableAppIfMissingRequiredSplits(): Boolean
}

object MissingSplitsManagerFactory {
    @JvmStatic
    fun create(context: Context): MissingSplitsManager = object : MissingSplitsManager {
        override fun disableAppIfMissingRequiredSplits() = false
    }
}
