/*
 * Builds a media source for each item by checking its URI scheme and handing it to one of two
 * factories, both created once when this object is built and reused for every item. The DRM and
 * load-error setters return this object unchanged, so neither factory receives those settings.
 */
package com.dalnero.mobile.playback

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Routes playback by URI scheme: `scaudio` URIs are played as HLS, everything
 * else goes through ExoPlayer's default progressive factory. Both share the
 * same data source factory.
 */
class LinerMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {

    private val progressive = DefaultMediaSourceFactory(dataSourceFactory)
    private val hls = HlsMediaSource.Factory(dataSourceFactory)

    /**
     * A missing local configuration, URI or scheme gives null, which falls to the progressive
     * branch.
     */
    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        when (mediaItem.localConfiguration?.uri?.scheme) {
            "scaudio" -> hls.createMediaSource(mediaItem)
            else -> progressive.createMediaSource(mediaItem)
        }

    /**
     * The given provider is not passed to either factory.
     */
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): MediaSource.Factory = this

    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory = this

    /**
     * Lists only the generic and HLS content types.
     */
    override fun getSupportedTypes(): IntArray =
        intArrayOf(C.CONTENT_TYPE_OTHER, C.CONTENT_TYPE_HLS)
}
