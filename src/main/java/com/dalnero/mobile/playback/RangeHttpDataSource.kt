package com.dalnero.mobile.playback

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import com.dalnero.mobile.data.Innertube

/**
 * Bounds each open to the size declared in the URL (see [Innertube.declaredSize]) when that size
 * lies past the requested position; otherwise the request is passed on unchanged.
 */
class RangeHttpDataSource(
    private val upstream: HttpDataSource,
) : HttpDataSource by upstream {
    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri.toString()
        // Resuming at `position` with a reduced length requests exactly the remaining bytes up to
        // the declared end.
        val size = Innertube.declaredSize(uri)
        // For example, size 5,000,000 at position 1,000,000 opens 4,000,000 bytes. A size at or
        // below position leaves the spec unchanged.
        val bounded = if (size > dataSpec.position) {
            dataSpec.buildUpon().setLength(size - dataSpec.position).build()
        } else dataSpec
        // Every other HttpDataSource method delegates straight to upstream.
        return upstream.open(bounded)
    }
}
