/*
 * Maps every track to null, ignoring the track it is given.
 */
package com.dalnero.mobile.ui

internal object NullDownloadItemType : Function1<com.dalnero.mobile.data.Track, Nothing?> {
    override fun invoke(track: com.dalnero.mobile.data.Track): Nothing? = null
}
