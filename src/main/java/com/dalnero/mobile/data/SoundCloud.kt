package com.dalnero.mobile.data

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * SoundCloud source. The public web client_id is scraped from soundcloud.com's
 * asset bundles and persisted. Search and track resolution go straight to
 * SoundCloud api-v2; playback is the resolved stream URL.
 */
object SoundCloud {
    private const val API = "https://api-v2.soundcloud.com"

    /** Custom scheme for track URIs, used in the hierarchical form
     *  `scaudio:///track/<id>.m3u8`. */
    private const val SCHEME = "scaudio"

    /** Desktop browser user agent sent with every request. */
    const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36"

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)   // hard cap per request.
        .retryOnConnectionFailure(true)
        .build()

    @Volatile private var clientId: String? = null
    // Short-TTL cache of resolved stream sources, keyed by numeric track id.
    private val streams = HashMap<String, Pair<Long, StreamSource>>()
    @Volatile private var prefs: SharedPreferences? = null
    private const val STREAM_TTL_MS = 25L * 60 * 1000

    /** Load the persisted client_id so it is reused across launches. */
    fun init(context: Context) {
        // Only the first call reads prefs. Before init, a scraped id is kept in memory only and is
        // not persisted.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences("liner_soundcloud", Context.MODE_PRIVATE)
        clientId = prefs?.getString("client_id", null)
    }

    // ── URI scheme ────────────────────────────────────────────────────────────
    // The track id is inserted into the URI as is, without percent-encoding.
    fun uriFor(trackId: String): Uri =
        Uri.parse("$SCHEME:///track/$trackId.m3u8")

    fun trackIdFromUri(uri: Uri): String? {
        if (uri.scheme != SCHEME) return null
        return uri.lastPathSegment?.removeSuffix(".m3u8")?.takeIf { it.startsWith("sc:") }
    }

    // ── Search ────────────────────────────────────────────────────────────────
    fun search(query: String, limit: Int = 20): List<Track> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        val body = searchRequest(q, limit) ?: return emptyList()
        val items = runCatching { JSONObject(body).optJSONArray("collection") }.getOrNull()
            ?: return emptyList()
        val out = ArrayList<Track>()
        for (i in 0 until items.length()) items.optJSONObject(i)?.let { toTrack(it) }?.let { out.add(it) }
        // Drop results that share an id.
        return out.distinctBy { it.id }.take(limit)
    }

    /** Fetch `search/tracks` JSON, re-resolving the client_id once when the
     *  request fails and retrying. */
    private fun searchRequest(q: String, limit: Int): String? {
        // Form encoding, so spaces become '+'.
        val encoded = URLEncoder.encode(q, "UTF-8")
        fun url(id: String) =
            "$API/search/tracks?q=$encoded&client_id=$id&limit=$limit&app_locale=en&linked_partitioning=1"
        // Any failure, network errors included, drops the id and forces one re-scrape and retry.
        // If the second request fails too, the result is null.
        return get(url(clientId() ?: return null)) ?: run {
            forgetClientId()
            get(url(clientId() ?: return null))
        }
    }

    private fun toTrack(o: JSONObject): Track? {
        if (!o.optBoolean("streamable", false)) return null
        if (o.optString("policy") == "BLOCK") return null // region-locked / blocked
        if (o.optString("state") != "finished") return null // skip still-processing uploads
        // A missing, zero or negative id rejects the track.
        val id = o.optLong("id", 0L).takeIf { it > 0 } ?: return null
        val title = o.optString("title").trim().ifEmpty { return null }
        val artist = o.optJSONObject("user")?.optString("username").orEmpty().trim()
        val album = o.optJSONObject("publisher_metadata")?.optString("album_title").orEmpty().trim()
        // Both fields are in ms. The division truncates, so 215999 ms becomes 215 s.
        val ms = o.optLong(if (o.has("full_duration")) "full_duration" else "duration", 0L)
        return Track("sc:$id", title, artist, album, (ms / 1000L).toInt(), artworkOf(o), SOURCE_SOUNDCLOUD)
    }

    private fun artworkOf(o: JSONObject): String? {
        // A JSON null reads as the text "null" through optString, so it is treated as missing.
        val raw = (if (o.isNull("artwork_url")) "" else o.optString("artwork_url")).ifEmpty {
            o.optJSONObject("user")?.optString("avatar_url") ?: ""
        }
        if (raw.isEmpty()) return null
        // SoundCloud scales artwork by rewriting the size token before the extension.
        return raw.replace(Regex("-(large|t300x300|crop|badge)(?=\\.)"), "-t500x500")
    }

    // ── Playback resolution ───────────────────────────────────────────────────
    /**
     * Resolve a `sc:<id>` track to a playable stream URL, caching the result for
     * STREAM_TTL_MS. HLS transcodings are always tried; progressive ones only
     * when preferProgressive is set.
     *
     * Returns null when no transcoding resolves.
     */
    fun resolveStream(trackId: String, preferProgressive: Boolean): StreamSource? {
        val id = trackId.removePrefix("sc:")
        if (id.isEmpty()) return null
        val now = System.currentTimeMillis()

        // The lock covers only the lookup. The network work runs outside it, so two concurrent
        // calls for one id may both resolve, and the last write wins.
        synchronized(streams) {
            val cached = streams[id]
            // A hit counts only while younger than STREAM_TTL_MS (25 × 60 × 1000 = 1,500,000 ms).
            // Expired entries stay in the map until the same id is resolved again.
            if (cached != null && (now - cached.first) < STREAM_TTL_MS) return cached.second
        }

        val clientId = clientId() ?: return null
        val meta = fetchJson("$API/tracks/$id?client_id=$clientId") ?: return null
        val auth = meta.optString("track_authorization")
        val transcodings = meta.optJSONObject("media")?.optJSONArray("transcodings") ?: return null

        // Try preferred formats best-first; a per-transcoding failure falls
        // through to the next one.
        for (t in orderedTranscodings(transcodings, preferProgressive)) {
            if (t.optBoolean("snipped", false)) continue // preview/snippet only
            val protocol = t.optJSONObject("format")?.optString("protocol") ?: ""
            val isHls = protocol == "hls"
            if (!preferProgressive && !isHls) continue // skip progressive unless preferred
            val transcodingUrl = t.optString("url").takeIf { it.isNotEmpty() } ?: continue
            val relay = fetchJson("$transcodingUrl?client_id=$clientId&track_authorization=$auth") ?: continue
            // Only URLs starting with "http" are accepted. Anything else falls through to the next
            // transcoding.
            val streamUrl = relay.optString("url").takeIf { it.startsWith("http") } ?: continue
            val source = StreamSource(streamUrl, isHls, if (isHls) "m4a" else "mp3")
            // The stored time is `now` from before the fetches, so the entry's age includes the
            // time spent resolving.
            synchronized(streams) { streams[id] = now to source }
            return source
        }
        return null
    }

    /** Transcodings best-first: progressive first when preferProgressive, else
     *  HLS abr_sq, then AAC HLS, then other HLS; anything else comes last. */
    private fun orderedTranscodings(arr: JSONArray, preferProgressive: Boolean): List<JSONObject> =
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.sortedBy { t ->
            val protocol = t.optJSONObject("format")?.optString("protocol") ?: ""
            val preset = t.optString("preset")
            when {
                // Lower ranks sort first, and sortedBy is stable, so equal ranks keep API order.
                // Progressive entries are skipped by the loop unless preferProgressive is set.
                protocol == "progressive" -> if (preferProgressive) 0 else 90
                protocol == "hls" && preset == "abr_sq" -> if (preferProgressive) 40 else 0
                protocol == "hls" && preset.startsWith("aac") -> if (preferProgressive) 50 else 10
                protocol == "hls" -> if (preferProgressive) 60 else 20
                else -> 100
            }
        }

    // ── Plumbing ──────────────────────────────────────────────────────────────
    /** Fetch and parse a SoundCloud API JSON object, or null. */
    private fun fetchJson(url: String): JSONObject? = get(url)?.let { runCatching { JSONObject(it) }.getOrNull() }

    /** A single GET with browser-like headers; returns the body, or null on any failure. */
    private fun get(url: String): String? {
        return try {
            val req = Request.Builder()
                .url(url)
                .header("user-agent", USER_AGENT)
                .header("accept", "*/*")
                .build()
            // A non-2xx status gives null. `use` closes the response either way.
            http.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        } catch (e: Exception) {
            null
        }
    }

    /** Drop the cached client_id (memory + persisted) so the next call re-scrapes. */
    private fun forgetClientId() {
        clientId = null
        prefs?.edit()?.remove("client_id")?.apply()
    }

    /** Lazily scrape + persist SoundCloud's public web client_id. */
    private fun clientId(): String? {
        clientId?.let { return it }
        // Re-checked under the lock so only one thread scrapes. Threads that were waiting return
        // the id it stored.
        synchronized(this) {
            clientId?.let { return it }
            val html = get("https://soundcloud.com/") ?: return null
            val assets = Regex("""https://a-v2\.sndcdn\.com/assets/[A-Za-z0-9_.-]+\.js""")
                .findAll(html).map { it.value }.distinct().take(16).toList()
            for (a in assets) {
                val js = get(a) ?: continue
                val id = Regex("""client_id:"([A-Za-z0-9]{32})"""").find(js)?.groupValues?.get(1) ?: continue
                clientId = id
                prefs?.edit()?.putString("client_id", id)?.apply()
                return id
            }
            return null
        }
    }
}
