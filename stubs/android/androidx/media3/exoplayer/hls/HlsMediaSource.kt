// Stand-in for androidx.media3.exoplayer.hls (not served here): an HLS source that reads the
// playlist (following a master playlist's first variant), sums its segment durations and reads
// the first segment. Nothing is decoded.
package androidx.media3.exoplayer.hls

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.readStream
import androidx.media3.exoplayer.source.readStreamAt
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import java.io.IOException
import java.net.URI

class HlsMediaSource private constructor(
    override val mediaItem: MediaItem,
    private val dataSourceFactory: DataSource.Factory,
) : MediaSource {
    override fun load(): Long {
        var uri = mediaItem.localConfiguration?.uri ?: throw IOException("No URI for ${mediaItem.mediaId}")
        var lines = playlist(uri).let { (text, base) -> uri = base; text }
        if (lines.firstOrNull() != "#EXTM3U") throw IOException("Not an HLS playlist: $uri")
        // A master playlist lists variants: play the first.
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        // Only the first variant of a master playlist is read here, while Media3's HLS source
        // chooses among the variants and can switch between them.
        if (variant >= 0) {
            val ref = lines.drop(variant + 1).firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
                ?: throw IOException("Master playlist without variants: $uri")
            lines = playlist(resolve(uri, ref)).let { (text, base) -> uri = base; text }
        }
        val seconds = lines.filter { it.startsWith("#EXTINF:") }
            .sumOf { it.removePrefix("#EXTINF:").substringBefore(',').trim().toDoubleOrNull() ?: 0.0 }
        val segment = lines.firstOrNull { it.isNotEmpty() && !it.startsWith("#") }
            ?: throw IOException("Playlist without segments: $uri")
        if (dataSourceFactory.createDataSource().readStream(resolve(uri, segment)).isEmpty()) {
            throw IOException("Empty segment: $segment")
        }
        return if (seconds > 0) (seconds * 1000).toLong() else C.TIME_UNSET
    }

    private fun playlist(uri: Uri): Pair<List<String>, Uri> {
        val (bytes, opened) = dataSourceFactory.createDataSource().readStreamAt(uri)
        return String(bytes, Charsets.UTF_8).lines().map { it.trim() } to opened
    }

    private fun resolve(base: Uri, ref: String): Uri = Uri.parse(URI(base.toString()).resolve(ref).toString())

    class Factory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
        // Both setters ignore their argument, while Media3's factory keeps the DRM provider and
        // the load error policy for the sources it builds.
        override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
        override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
        override fun getSupportedTypes() = intArrayOf(C.CONTENT_TYPE_HLS)
        override fun createMediaSource(mediaItem: MediaItem): MediaSource = HlsMediaSource(mediaItem, dataSourceFactory)
    }
}
