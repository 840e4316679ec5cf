/*
 * Forwards default request properties to the wrapped factory, and wraps each data source that
 * factory creates in a RangeHttpDataSource.
 */
package com.dalnero.mobile.playback

import androidx.media3.datasource.HttpDataSource

/** See [withBoundedRanges]. */
internal class RangeHttpDataSourceFactory(
    private val upstream: HttpDataSource.Factory,
) : HttpDataSource.Factory {
    override fun setDefaultRequestProperties(properties: MutableMap<String, String>): HttpDataSource.Factory {
        upstream.setDefaultRequestProperties(properties)
        // Returns this wrapper rather than upstream, so a chained createDataSource call still
        // yields wrapped sources.
        return this
    }

    override fun createDataSource(): HttpDataSource = RangeHttpDataSource(upstream.createDataSource())
}
