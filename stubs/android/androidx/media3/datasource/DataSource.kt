// Stand-in for androidx.media3.datasource (not served here): the data source interfaces, DataSpec,
// and the HTTP (HttpURLConnection), default (file:, content:, http(s):) and resolving sources.
package androidx.media3.datasource

import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * A subset of media3's data source API. A source opens a DataSpec, then is read until
 * RESULT_END_OF_INPUT, then closed. DefaultDataSource opens local URIs itself and hands other
 * schemes to a base factory. ResolvingDataSource rewrites each spec before its upstream opens it.
 * Transfer listeners and response headers are not offered.
 */
interface DataSource {
    /** Opens the source at [dataSpec]; returns the bytes that can be read, or [C.LENGTH_UNSET]. */
    fun open(dataSpec: DataSpec): Long
    /** Reads up to [length] bytes; returns the count, or [C.RESULT_END_OF_INPUT]. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    /** The URI actually opened (after resolution and redirects), or null when closed. */
    val uri: Uri?
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}

interface HttpDataSource : DataSource {
    interface Factory : DataSource.Factory {
        override fun createDataSource(): HttpDataSource
        fun setDefaultRequestProperties(properties: MutableMap<String, String>): Factory
    }
}

class DataSpec(val uri: Uri, val position: Long = 0, val length: Long = C.LENGTH_UNSET) {
    fun buildUpon() = Builder(uri, position, length)

    class Builder(private var uri: Uri, private var position: Long, private var length: Long) {
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun setLength(length: Long) = apply { this.length = length }
        fun build() = DataSpec(uri, position, length)
    }
}

/** Reads a plain input stream, bounded by the length the open settled on. */
private open class StreamReader {
    private var input: InputStream? = null
    private var remaining = C.LENGTH_UNSET
    var uri: Uri? = null

    fun opened(uri: Uri, input: InputStream, length: Long): Long {
        this.uri = uri
        this.input = input
        remaining = length
        return length
    }

    fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val want = if (remaining == C.LENGTH_UNSET) length else minOf(length.toLong(), remaining).toInt()
        val n = (input ?: throw IOException("not open")).read(buffer, offset, want)
        if (n < 0) return C.RESULT_END_OF_INPUT
        if (remaining != C.LENGTH_UNSET) remaining -= n
        return n
    }

    fun close() {
        try { input?.close() } finally { input = null; uri = null }
    }
}

private fun InputStream.skipFully(count: Long) {
    var left = count
    while (left > 0) {
        val n = skip(left)
        if (n <= 0) { if (read() < 0) throw IOException("position past end of input"); left-- } else left -= n
    }
}

/**
 * A response outside 200..299 throws a plain IOException here, where media3 throws its
 * InvalidResponseCodeException subclass that carries the response code.
 */
class DefaultHttpDataSource private constructor(
    private val userAgent: String?,
    private val connectTimeoutMs: Int,
    private val readTimeoutMs: Int,
    private val allowCrossProtocolRedirects: Boolean,
    private val requestProperties: Map<String, String>,
) : HttpDataSource {
    private val reader = StreamReader()
    private var connection: HttpURLConnection? = null
    override val uri: Uri? get() = reader.uri
    override fun read(buffer: ByteArray, offset: Int, length: Int) = reader.read(buffer, offset, length)

    override fun open(dataSpec: DataSpec): Long {
        var url = URL(dataSpec.uri.toString())
        var conn: HttpURLConnection
        var redirects = 0
        while (true) {
            conn = url.openConnection() as HttpURLConnection
            conn.connectTimeout = connectTimeoutMs
            conn.readTimeout = readTimeoutMs
            conn.instanceFollowRedirects = false
            requestProperties.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            userAgent?.let { conn.setRequestProperty("User-Agent", it) }
            conn.setRequestProperty("Accept-Encoding", "identity")
            if (dataSpec.position != 0L || dataSpec.length != C.LENGTH_UNSET) {
                val end = if (dataSpec.length != C.LENGTH_UNSET) "${dataSpec.position + dataSpec.length - 1}" else ""
                conn.setRequestProperty("Range", "bytes=${dataSpec.position}-$end")
            }
            val code = conn.responseCode
            val location = conn.getHeaderField("Location")
            if (code !in 300..308 || location == null) break
            conn.disconnect()
            val next = URL(url, location)
            if (next.protocol != url.protocol && !allowCrossProtocolRedirects) {
                throw IOException("Disallowed cross-protocol redirect (${url.protocol} to ${next.protocol})")
            }
            if (++redirects > 20) throw IOException("Too many redirects: $redirects")
            url = next
        }
        connection = conn
        val code = conn.responseCode
        if (code !in 200..299) {
            conn.disconnect()
            connection = null
            throw IOException("Response code: $code for $url")
        }
        val input = conn.inputStream
        // A server that ignored the Range header sends the whole body: skip to the position.
        if (code == 200 && dataSpec.position > 0) input.skipFully(dataSpec.position)
        val contentLength = conn.contentLengthLong
        val length = when {
            dataSpec.length != C.LENGTH_UNSET -> dataSpec.length
            contentLength < 0 -> C.LENGTH_UNSET
            code == 200 -> contentLength - dataSpec.position
            else -> contentLength
        }
        return reader.opened(Uri.parse(url.toString()), input, length)
    }

    override fun close() {
        try { reader.close() } finally { connection?.disconnect(); connection = null }
    }

    class Factory : HttpDataSource.Factory {
        private var userAgent: String? = null
        private var connectTimeoutMs = 8_000
        private var readTimeoutMs = 8_000
        private var allowCrossProtocolRedirects = false
        private val properties = HashMap<String, String>()

        fun setUserAgent(userAgent: String?) = apply { this.userAgent = userAgent }
        fun setConnectTimeoutMs(connectTimeoutMs: Int) = apply { this.connectTimeoutMs = connectTimeoutMs }
        fun setReadTimeoutMs(readTimeoutMs: Int) = apply { this.readTimeoutMs = readTimeoutMs }
        fun setAllowCrossProtocolRedirects(allow: Boolean) = apply { allowCrossProtocolRedirects = allow }
        override fun setDefaultRequestProperties(properties: MutableMap<String, String>) = apply {
            this.properties.clear()
            this.properties.putAll(properties)
        }

        override fun createDataSource(): HttpDataSource = DefaultHttpDataSource(
            userAgent, connectTimeoutMs, readTimeoutMs, allowCrossProtocolRedirects, HashMap(properties)
        )
    }
}

/** Opens file: and content: URIs itself and hands every other scheme to the base source. */
class DefaultDataSource private constructor(
    private val context: Context,
    private val baseFactory: DataSource.Factory,
) : DataSource {
    private var current: DataSource? = null
    override val uri: Uri? get() = current?.uri

    override fun open(dataSpec: DataSpec): Long {
        // Only file:, content: and a missing scheme are opened locally here. The real
        // DefaultDataSource also opens asset:, data: and raw resource URIs itself, and sends none
        // of those to the base source.
        val source = when (dataSpec.uri.scheme) {
            null, "file" -> LocalSource { File(dataSpec.uri.path ?: "").let { it.inputStream() to it.length() } }
            "content" -> LocalSource {
                val input = context.contentResolver.openInputStream(dataSpec.uri)
                    ?: throw IOException("Could not open ${dataSpec.uri}")
                input to C.LENGTH_UNSET
            }
            else -> baseFactory.createDataSource()
        }
        current = source
        return source.open(dataSpec)
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int) =
        (current ?: throw IOException("not open")).read(buffer, offset, length)

    override fun close() {
        try { current?.close() } finally { current = null }
    }

    private class LocalSource(private val input: () -> Pair<InputStream, Long>) : StreamReader(), DataSource {
        override fun open(dataSpec: DataSpec): Long {
            val (stream, size) = input()
            stream.skipFully(dataSpec.position)
            val length = when {
                dataSpec.length != C.LENGTH_UNSET -> dataSpec.length
                size < 0 -> C.LENGTH_UNSET
                else -> size - dataSpec.position
            }
            return opened(dataSpec.uri, stream, length)
        }
    }

    class Factory(context: Context, private val baseDataSourceFactory: DataSource.Factory) : DataSource.Factory {
        private val context = context.applicationContext
        override fun createDataSource(): DataSource = DefaultDataSource(context, baseDataSourceFactory)
    }
}

/** Rewrites each [DataSpec] through a [Resolver] just before the upstream source opens it. */
class ResolvingDataSource private constructor(
    private val upstream: DataSource,
    private val resolver: Resolver,
) : DataSource by upstream {
    override fun open(dataSpec: DataSpec): Long = upstream.open(resolver.resolveDataSpec(dataSpec))

    fun interface Resolver {
        fun resolveDataSpec(dataSpec: DataSpec): DataSpec
    }

    class Factory(private val upstreamFactory: DataSource.Factory, private val resolver: Resolver) : DataSource.Factory {
        override fun createDataSource(): DataSource = ResolvingDataSource(upstreamFactory.createDataSource(), resolver)
    }
}
