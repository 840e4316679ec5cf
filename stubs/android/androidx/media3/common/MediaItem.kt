// Stand-in for androidx.media3.common (not served here): media items, their metadata, MIME types,
// audio attributes and the constants the app names. Plain data holders.
package androidx.media3.common

import android.net.Uri

/**
 * Plain holders whose builders keep each value as given, with no checks. A built MediaItem gets a
 * LocalConfiguration only when a URI was set. MediaMetadata here carries only six of media3's many
 * fields, and every field left unset stays null.
 */
object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1L
    const val RESULT_END_OF_INPUT = -1
    const val AUDIO_SESSION_ID_UNSET = 0
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val USAGE_MEDIA = 1
    const val CONTENT_TYPE_HLS = 2
    const val CONTENT_TYPE_OTHER = 4
}

object MimeTypes {
    const val APPLICATION_M3U8 = "application/x-mpegURL"
}

class MediaItem private constructor(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    class LocalConfiguration(val uri: Uri, val mimeType: String?)

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var mimeType: String? = null
        private var metadata = MediaMetadata.Builder().build()

        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it, mimeType) }, metadata)
    }
}

class MediaMetadata private constructor(
    val title: CharSequence?,
    val artist: CharSequence?,
    val albumTitle: CharSequence?,
    val artworkUri: Uri?,
    val isPlayable: Boolean?,
    val isBrowsable: Boolean?,
) {
    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var albumTitle: CharSequence? = null
        private var artworkUri: Uri? = null
        private var isPlayable: Boolean? = null
        private var isBrowsable: Boolean? = null

        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setAlbumTitle(albumTitle: CharSequence?) = apply { this.albumTitle = albumTitle }
        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }
        fun setIsPlayable(isPlayable: Boolean?) = apply { this.isPlayable = isPlayable }
        fun setIsBrowsable(isBrowsable: Boolean?) = apply { this.isBrowsable = isBrowsable }
        fun build() = MediaMetadata(title, artist, albumTitle, artworkUri, isPlayable, isBrowsable)
    }
}

class AudioAttributes private constructor(val contentType: Int, val usage: Int) {
    class Builder {
        private var contentType = 0
        private var usage = C.USAGE_MEDIA
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun build() = AudioAttributes(contentType, usage)
    }
}
