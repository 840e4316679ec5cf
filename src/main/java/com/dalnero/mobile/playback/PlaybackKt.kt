/*
 * Builds a Media3 MediaItem from a Track, using the track id as the media id. The URI is picked in
 * priority order: local source first, then a downloaded file, then SoundCloud, then Innertube.
 * Title, artist, album and artwork are attached as metadata.
 */
@file:JvmName("PlaybackKt")

package com.dalnero.mobile.playback

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Innertube
import com.dalnero.mobile.data.SOURCE_LOCAL
import com.dalnero.mobile.data.SOURCE_SOUNDCLOUD
import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.Track

fun Track.toMediaItem(): MediaItem {
    val onDisk = Downloads.fileFor(id)
    val builder = MediaItem.Builder()
        .setMediaId(id)
    // Order matters: a downloaded remote track plays from its file before any network URI is
    // considered.
    when {
        source == SOURCE_LOCAL -> builder.setUri(Uri.parse(id))
        onDisk != null -> builder.setUri(Uri.fromFile(onDisk))
        // SoundCloud streams are HLS playlists; tell Media3 so.
        source == SOURCE_SOUNDCLOUD -> builder.setUri(SoundCloud.uriFor(id)).setMimeType(MimeTypes.APPLICATION_M3U8)
        else -> builder.setUri(Innertube.uriFor(id))
    }
    return builder
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(title)
                .setArtist(artist)
                .setAlbumTitle(album)
                .setArtworkUri(artUrl?.let(Uri::parse))
                .setIsPlayable(true)
                .setIsBrowsable(false)
                .build()
        )
        .build()
}
