package com.dalnero.mobile.playback

import androidx.media3.datasource.HttpDataSource

/**
 * Wraps this HTTP factory so every data source it creates is a [RangeHttpDataSource].
 */
internal fun HttpDataSource.Factory.withBoundedRanges(): HttpDataSource.Factory =
    RangeHttpDataSourceFactory(this)
