// Stand-in for androidx.media3.exoplayer.source (not served here): the media source interface and
// its factory, the default (progressive) factory, and a shared stream reader. A source only opens
// and reads its stream; nothing is decoded.
package androidx.media3.exoplayer.source

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.ByteArrayOutputStream
import java.io.IOException

interface MediaSource {
    val mediaItem: MediaItem

    /**
     * Stand-in member: opens and reads the item's stream through the data source chain, on the
     * player's loading thread. Returns the duration in ms, or [C.TIME_UNSET] when the stream does
     * not tell it; throws on any failure.
     */
    fun load(): Long

    interface Factory {
        fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider): Factory
        fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): Factory
        fun getSupportedTypes(): IntArray
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

/** A single progressive stream: its first bytes are read to prove it plays. */
class ProgressiveMediaSource internal constructor(
    override val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource {
    override fun load(): Long {
        val uri = mediaItem.localConfiguration?.uri ?: throw IOException("No URI for ${mediaItem.mediaId}")
        val head = dataSourceFactory.createDataSource().readStream(uri, limit = 64 * 1024)
        if (head.isEmpty()) throw IOException("Empty stream: $uri")
        return C.TIME_UNSET
    }
}

class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
    override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
    override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_OTHER)
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = ProgressiveMediaSource(mediaItem, dataSourceFactory)
}

/**
 * Opens [uri] on this source, reads up to [limit] bytes and closes it. The second value of the
 * result pair of [readStreamAt] is the URI actually opened, which relative references resolve
 * against.
 */
internal fun DataSource.readStream(uri: Uri, limit: Int = Int.MAX_VALUE): ByteArray = readStreamAt(uri, limit).first

internal fun DataSource.readStreamAt(uri: Uri, limit: Int = Int.MAX_VALUE): Pair<ByteArray, Uri> {
    try {
        open(DataSpec(uri))
        val opened = this.uri ?: uri
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(16 * 1024)
        while (out.size() < limit) {
            val n = read(buffer, 0, minOf(buffer.size, limit - out.size()))
            if (n == C.RESULT_END_OF_INPUT) break
            out.write(buffer, 0, n)
        }
        return out.toByteArray() to opened
    } finally {
        // Closed quietly, as the player's loaders do: what was read is what counts.
        runCatching { close() }
    }
}
