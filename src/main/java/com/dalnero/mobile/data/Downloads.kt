/*
 * Keeps offline copies of tracks on the device. A download resolves a stream and copies it into a
 * .part file under filesDir/audio, fetching either one direct body or every HLS segment in order.
 * The file is then renamed into place, recorded in files and items, and the list is saved as JSON
 * in SharedPreferences. While a copy runs, progress holds its fraction; a failure moves the id
 * into errors instead. At startup, load rebuilds the list and drops entries whose files no longer
 * exist.
 */
package com.dalnero.mobile.data

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Offline copies. A download resolves a stream, saves the audio file to
 * app-private storage and remembers where each one is.
 */
object Downloads {
    // Tracks that are saved on this device.
    val items = mutableStateListOf<Track>()
    // 0..1 while a download is in flight.
    val progress = mutableStateMapOf<String, Float>()
    /**
     * Message per track id, set when a download throws and cleared when that id is downloaded
     * again or removed.
     */
    val errors = mutableStateMapOf<String, String>()

    // Written by up to three fetches at once on IO threads while the UI reads it.
    private val files = java.util.concurrent.ConcurrentHashMap<String, File>()
    /**
     * These three stay null until init runs; download and remove call init themselves.
     */
    private var prefs: SharedPreferences? = null
    private var directory: File? = null
    private var appContext: Context? = null
    /**
     * Makes load run at most once per process, even if init is called many times.
     */
    private var loaded = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Own client with connection-failure retry; at most three downloads run at once.
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()
    /**
     * Each launched download suspends in acquire until one of the three permits is free.
     */
    private val gate = kotlinx.coroutines.sync.Semaphore(3)

    /**
     * The first call captures the application context and creates the audio directory; later calls
     * change nothing.
     */
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
            prefs = appContext!!.getSharedPreferences("liner_downloads", Context.MODE_PRIVATE)
            val dir = File(appContext!!.filesDir, "audio")
            dir.mkdirs()
            directory = dir
        }
        if (!loaded) {
            loaded = true
            load()
        }
    }

    /**
     * Returns null when the recorded file has been deleted from disk, so isDownloaded also turns
     * false without the map entry being removed.
     */
    fun fileFor(id: String): File? = files[id]?.takeIf { it.exists() }
    fun isDownloaded(id: String): Boolean = fileFor(id) != null
    /**
     * True from the moment a download is queued, including while it waits on the semaphore, until
     * it finishes or fails.
     */
    fun isDownloading(id: String): Boolean = progress.containsKey(id)

    /**
     * Sums the sizes of the recorded files; a missing file counts as 0 bytes.
     */
    fun totalBytes(): Long = files.values.sumOf { it.length() }

    /**
     * Skips local tracks and ids already queued or saved. Because progress is set to 0 before
     * launch, an immediate second call for the same id returns early.
     */
    fun download(context: Context, track: Track) {
        init(context)
        if (track.isLocal || isDownloading(track.id) || isDownloaded(track.id)) return
        errors.remove(track.id)
        progress[track.id] = 0f
        scope.launch {
            gate.acquire()
            try {
                fetch(track)
                progress.remove(track.id)
                // Saves the whole list, which now includes the track that fetch added.
                persist()
            } catch (_: Exception) {
                progress.remove(track.id)
                errors[track.id] = "Download failed"
            } finally {
                gate.release()
            }
        }
    }

    /**
     * Resolve a stream and write it to disk. HLS segments are concatenated
     * as received.
     */
    internal fun fetch(track: Track) {
        // SoundCloud tracks may resolve to HLS. Every other source gets a direct stream saved as
        // m4a, or null if Innertube returns no URL.
        val stream = if (track.source == SOURCE_SOUNDCLOUD) SoundCloud.resolveStream(track.id, true)
        else Innertube.resolveAudioUrl(track.id)?.let { StreamSource(it, hls = false, extension = "m4a") }
        if (stream == null) throw java.io.IOException("no stream")
        // HLS output is always named with the m4a extension.
        val ext = if (stream.hls) "m4a" else stream.extension
        val dir = directory ?: throw java.io.IOException("no storage")
        // Write to a part file then rename, so a crash mid-download never
        // leaves a truncated file that reads as a complete copy.
        val target = File(dir, fileName(track.id, ext))
        val part = File(dir, target.name + ".part")
        part.delete()
        part.outputStream().use { out ->
            if (stream.hls) downloadHls(stream.url, out, track.id, track.source)
            else downloadDirect(stream.url, out, track.id, track.source)
        }
        // Any existing copy is deleted first so that the rename replaces it.
        if (target.exists()) target.delete()
        if (!part.renameTo(target)) throw java.io.IOException("could not keep file")
        files[track.id] = target
        // A new download goes to the top of the list; an id already present is not added twice.
        if (items.none { it.id == track.id }) items.add(0, track)
    }

    /**
     * Each track goes through download's own checks, and the semaphore limits how many run at
     * once.
     */
    fun downloadAll(context: Context, tracks: List<Track>) {
        for (track in tracks) download(context, track)
    }

    /**
     * Deletes the file, clears all in-memory state for the id and saves the shorter list.
     */
    fun remove(context: Context, track: Track) {
        init(context)
        files.remove(track.id)?.delete()
        progress.remove(track.id)
        errors.remove(track.id)
        items.removeAll { it.id == track.id }
        persist()
    }

    /**
     * Replaces colons and slashes in the id, so "a:b/c" with "m4a" becomes "a_b_c.m4a".
     */
    private fun fileName(id: String, ext: String): String =
        id.replace(':', '_').replace('/', '_') + "." + ext

    // SoundCloud requests go out with a Windows/Chrome UA, everything else with a macOS Safari one.
    private fun userAgent(source: String): String = if (source == SOURCE_SOUNDCLOUD)
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"
    else
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/26.0 Safari/605.1.15"

    /**
     * A direct (progressive) stream. When the url declares its size, that
     * exact byte range is requested.
     */
    private fun downloadDirect(url: String, out: java.io.OutputStream, trackId: String, source: String) {
        // When declaredSize gives a positive size, an explicit range is requested; for example,
        // 1000 gives bytes=0-999.
        val clen = Innertube.declaredSize(url)
        val request = Request.Builder().url(url).header("user-agent", userAgent(source))
            .apply { if (clen > 0) header("Range", "bytes=0-${clen - 1}") }
            .build()
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("http ${resp.code}")
            val body = resp.body ?: throw java.io.IOException("empty body")
            // This is -1 when the server sends no length; copyWithProgress then reports only the
            // final 1.
            val total = body.contentLength()
            body.byteStream().use { input ->
                copyWithProgress(input, out, total, trackId)
            }
        }
    }

    /**
     * Copies the stream in 64 KiB chunks. Progress is read/total capped at 0.99, so 500000 of
     * 1000000 bytes gives 0.5, and only the end of the stream sets it to 1.
     */
    private fun copyWithProgress(input: java.io.InputStream, out: java.io.OutputStream, total: Long, trackId: String) {
        val buffer = ByteArray(64 * 1024)
        var read = 0L
        var lastTick = 0L
        while (true) {
            val n = input.read(buffer)
            if (n < 0) break
            out.write(buffer, 0, n)
            read += n
            if (total > 0) {
                // Throttle progress updates.
                val now = System.currentTimeMillis()
                // Because lastTick starts at 0, the first chunk always updates; after that, an
                // update needs more than 120 ms since the previous one.
                if (now - lastTick > 120) {
                    progress[trackId] = (read.toFloat() / total).coerceAtMost(0.99f)
                    lastTick = now
                }
            }
        }
        progress[trackId] = 1f
    }

    private fun downloadHls(url: String, out: java.io.OutputStream, trackId: String, source: String) {
        var playlistUrl = url
        var playlist = fetchText(playlistUrl, userAgent(source)) ?: throw java.io.IOException("no playlist")
        // Some manifests are a master listing bitrate variants; follow the
        // first one down to its segment list.
        if (playlist.contains("#EXT-X-STREAM-INF")) {
            // The first line that is neither blank nor a comment is taken as the variant URI and
            // resolved against the master's URL.
            val variant = playlist.lines().firstOrNull { it.isNotBlank() && !it.startsWith("#") }
                ?: throw java.io.IOException("no variant")
            playlistUrl = resolveUrl(playlistUrl, variant.trim())
            playlist = fetchText(playlistUrl, userAgent(source)) ?: throw java.io.IOException("no variant playlist")
        }
        // Encrypted renditions need keys that are not fetched.
        if (Regex("""#EXT-X-KEY:METHOD=(?!NONE)""").containsMatchIn(playlist)) {
            throw java.io.IOException("encrypted stream")
        }
        val segments = hlsPlan(playlist, playlistUrl)
        var done = 0
        for (seg in segments) {
            val segReq = Request.Builder().url(seg).header("user-agent", userAgent(source)).build()
            http.newCall(segReq).execute().use { r ->
                if (!r.isSuccessful) throw java.io.IOException("segment ${r.code}")
                // Segment bodies are appended raw to one output in plan order; a null body writes
                // nothing.
                r.body?.byteStream()?.use { s -> s.copyTo(out, 64 * 1024) }
            }
            done++
            progress[trackId] = (done.toFloat() / segments.size).coerceAtMost(0.99f)
        }
        progress[trackId] = 1f
    }

    /**
     * The ordered segment fetch list for a playlist: the init section (fMP4
     * HLS defines it via #EXT-X-MAP) first, then every media segment in
     * playlist order.
     */
    internal fun hlsPlan(playlist: String, baseUrl: String): List<String> {
        // Only the first EXT-X-MAP URI is used.
        val map = Regex("#EXT-X-MAP:URI=\"([^\"]+)\"").find(playlist)?.groupValues?.get(1)
        val lines = playlist.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
        // A playlist with no media URIs is rejected even if it has a map.
        if (lines.isEmpty()) throw java.io.IOException("empty playlist")
        val plan = ArrayList<String>()
        if (map != null) plan.add(resolveUrl(baseUrl, map))
        lines.forEach { plan.add(resolveUrl(baseUrl, it)) }
        return plan
    }

    /**
     * Returns null on a non-2xx response or any exception, and callers turn that into their own
     * IOException.
     */
    private fun fetchText(url: String, userAgent: String): String? {
        return try {
            http.newCall(Request.Builder().url(url).header("user-agent", userAgent).build()).execute()
                .use { if (it.isSuccessful) it.body?.string() else null }
        } catch (_: Exception) { null }
    }

    /**
     * Resolves relative references; for example, seg1.ts against a base ending /a/list.m3u8 gives
     * /a/seg1.ts. A base that fails to parse returns the reference unchanged.
     */
    private fun resolveUrl(base: String, reference: String): String =
        try { java.net.URI(base).resolve(reference).toString() } catch (_: Exception) { reference }

    /**
     * Saves only items that have a recorded file, and stores just the file name, so load rebuilds
     * the path from the current directory.
     */
    internal fun persist() {
        val array = JSONArray()
        for (track in items) {
            val file = files[track.id] ?: continue
            array.put(
                JSONObject()
                    .put("track", track.toJson())
                    .put("file", file.name)
            )
        }
        prefs?.edit()?.putString("items", array.toString())?.apply()
    }

    private fun load() {
        val p = prefs ?: return
        // With nothing saved, items keeps whatever it already holds.
        val raw = p.getString("items", null) ?: return
        try {
            val array = JSONArray(raw)
            val dir = directory
            val kept = ArrayList<Track>()
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val track = Track.fromJson(obj.optJSONObject("track") ?: continue) ?: continue
                val file = java.io.File(dir, obj.optString("file"))
                // Entries whose file is gone are dropped from memory but stay in preferences until
                // the next persist.
                if (file.exists()) {
                    files[track.id] = file
                    kept.add(track)
                }
            }
            // Replaced only after the whole array parses; if parsing throws, the catch leaves
            // items unchanged.
            items.clear()
            items.addAll(kept)
        } catch (_: Exception) {
        }
    }
}
