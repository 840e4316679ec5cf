/*
 * Returns null for any track; the argument is never read.
 */
package com.dalnero.mobile.ui

internal object NullRecentItemType : Function1<com.dalnero.mobile.data.Track, Nothing?> {
    override fun invoke(track: com.dalnero.mobile.data.Track): Nothing? = null
}
