/*
 * Fetches song search results and playable audio URLs from YouTube Music's web API over one shared
 * OkHttp client. searchSongs posts a song-filtered query, walks the reply for list-item renderers
 * and turns each into a Track; resolveAudioUrl asks the player endpoint for a video's formats and
 * picks one audio-only URL. Both go through post, which adds the client context and turns any
 * failure into null, so callers see an empty list or null rather than an exception. uriFor and
 * videoIdFromUri wrap a video id in a custom-scheme Uri and unwrap it again. The calls block on
 * the network, so callers run them off the main thread.
 */
package com.dalnero.mobile.data

import android.net.Uri
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * YouTube Music source, through the web client's "youtubei/v1" API: a song-filtered
 * search and the player call that lists a video's audio formats.
 */
object Innertube {
    private const val API = "https://music.youtube.com/youtubei/v1"

    /** Custom scheme for video URIs: `ytaudio:///video/<id>`. */
    private const val SCHEME = "ytaudio"

    /** The search filter that keeps song results only. */
    private const val SONGS_PARAMS = "EgWKAQIIAWoKEAkQBRAKEAMQBA%3D%3D"

    private const val USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 " +
        "(KHTML, like Gecko) Version/26.0 Safari/605.1.15"

    /**
     * One client serves every call; callTimeout bounds a whole call, retries included, at 45 s.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    // ── URI scheme ────────────────────────────────────────────────────────────
    fun uriFor(id: String): Uri = Uri.parse("$SCHEME:///video/$id")

    fun videoIdFromUri(uri: Uri): String? {
        // Any other scheme is not a video URI of this app, so null.
        if (uri.scheme != SCHEME) return null
        return uri.lastPathSegment?.takeIf { it.isNotEmpty() }
    }

    /** The byte size a stream URL declares in its `clen` parameter, or -1 when it declares none. */
    fun declaredSize(url: String): Long =
        Regex("""[?&]clen=(\d+)""").find(url)?.groupValues?.get(1)?.toLongOrNull() ?: -1L

    // ── Search ────────────────────────────────────────────────────────────────
    fun searchSongs(query: String, limit: Int = 20): List<Track> {
        val q = query.trim()
        // A blank query returns empty without touching the network.
        if (q.isEmpty()) return emptyList()
        val body = post("search", JSONObject().put("query", q).put("params", SONGS_PARAMS)) ?: return emptyList()
        val items = ArrayList<JSONObject>()
        collect(body, "musicResponsiveListItemRenderer", items)
        // Duplicate ids keep their first occurrence; the limit applies after filtering, so fewer
        // than limit tracks may come back.
        return items.mapNotNull { toTrack(it) }.distinctBy { it.id }.take(limit)
    }

    /** Every object under [key], anywhere in the tree, in document order. */
    private fun collect(node: Any?, key: String, out: MutableList<JSONObject>) {
        when (node) {
            is JSONObject -> node.keys().forEach { k ->
                val v = node.opt(k)
                // A matched object is not searched inside, so renderers nested within a match are
                // not collected.
                if (k == key && v is JSONObject) out.add(v) else collect(v, key, out)
            }
            is JSONArray -> for (i in 0 until node.length()) collect(node.opt(i), key, out)
        }
    }

    private fun runsOf(item: JSONObject, column: Int): List<JSONObject> {
        // Any missing level yields an empty list rather than null.
        val runs = item.optJSONArray("flexColumns")?.optJSONObject(column)
            ?.optJSONObject("musicResponsiveListItemFlexColumnRenderer")
            ?.optJSONObject("text")?.optJSONArray("runs") ?: return emptyList()
        return (0 until runs.length()).mapNotNull { runs.optJSONObject(it) }
    }

    /**
     * Empty when the run links to no browse page, so comparisons against page types simply fail.
     */
    private fun pageType(run: JSONObject): String = run.optJSONObject("navigationEndpoint")
        ?.optJSONObject("browseEndpoint")?.optJSONObject("browseEndpointContextSupportedConfigs")
        ?.optJSONObject("browseEndpointContextMusicConfig")?.optString("pageType").orEmpty()

    private fun toTrack(item: JSONObject): Track? {
        val titleRuns = runsOf(item, 0)
        val watch = titleRuns.firstOrNull()?.optJSONObject("navigationEndpoint")?.optJSONObject("watchEndpoint")
        // The playlist item's id wins over the title link's; an empty string counts as missing,
        // and an item with neither is dropped.
        val videoId = item.optJSONObject("playlistItemData")?.optString("videoId")?.ifEmpty { null }
            ?: watch?.optString("videoId")?.ifEmpty { null } ?: return null
        // Songs carry the ATV video type; music videos and uploads are left out.
        val type = watch?.optJSONObject("watchEndpointMusicSupportedConfigs")
            ?.optJSONObject("watchEndpointMusicConfig")?.optString("musicVideoType").orEmpty()
        // An item with no video type is kept; only a non-empty type other than ATV is excluded.
        if (type.isNotEmpty() && type != "MUSIC_VIDEO_TYPE_ATV") return null
        // All title runs are joined; an item whose title is blank is dropped.
        val title = titleRuns.joinToString("") { it.optString("text") }.trim().ifEmpty { return null }
        // The second column reads "Artist • Album • 3:45", its parts split by " • " runs.
        val runs = runsOf(item, 1)
        val groups = ArrayList<MutableList<JSONObject>>().apply { add(ArrayList()) }
        // Runs "Artist A", " • ", "Album", " • ", "3:45" give the groups [Artist A], [Album],
        // [3:45].
        for (r in runs) if (r.optString("text").trim() == "•") groups.add(ArrayList()) else groups.last().add(r)
        // Runs linking to artist pages win; without any, the first group's texts stand in, minus a
        // "Song" label.
        val artists = runs.filter { pageType(it) == "MUSIC_PAGE_TYPE_ARTIST" }.map { it.optString("text") }
            .ifEmpty { groups.first().map { it.optString("text") }.filter { it != "Song" } }
        val album = runs.firstOrNull { pageType(it) == "MUSIC_PAGE_TYPE_ALBUM" }?.optString("text").orEmpty()
        // The last group shaped like a time is used: "3:45" folds to 3·60+45 = 225 s, "1:02:03" to
        // 3723 s; no match gives 0.
        val duration = groups.map { g -> g.joinToString("") { it.optString("text") }.trim() }
            .lastOrNull { it.matches(Regex("""\d+(:\d{2})+""")) }
            ?.split(":")?.fold(0) { acc, p -> acc * 60 + p.toInt() } ?: 0
        val thumbs = item.optJSONObject("thumbnail")?.optJSONObject("musicThumbnailRenderer")
            ?.optJSONObject("thumbnail")?.optJSONArray("thumbnails")
        // The last thumbnail is taken; an empty array makes index -1, which gives null.
        val cover = thumbs?.optJSONObject(thumbs.length() - 1)?.optString("url")?.ifEmpty { null }
        return Track(videoId, title, artists.joinToString(", ").trim(), album.trim(), duration, cover, SOURCE_YOUTUBE)
    }

    // ── Playback resolution ───────────────────────────────────────────────────
    /** An audio-only stream URL for [videoId]: MP4 audio first, then the highest bitrate; null when none. */
    fun resolveAudioUrl(videoId: String): String? {
        val body = post("player", JSONObject().put("videoId", videoId)
            .put("contentCheckOk", true).put("racyCheckOk", true)) ?: return null
        // Any status other than OK means the video can't be played here, so null.
        if (body.optJSONObject("playabilityStatus")?.optString("status") != "OK") return null
        // Without adaptive formats there is nothing to pick from.
        val formats = body.optJSONObject("streamingData")?.optJSONArray("adaptiveFormats") ?: return null
        // Formats that only carry a signatureCipher have no plain url and are skipped.
        return (0 until formats.length()).mapNotNull { formats.optJSONObject(it) }
            .filter { it.optString("mimeType").startsWith("audio/") && it.optString("url").startsWith("http") }
            .sortedWith(compareByDescending<JSONObject> { it.optString("mimeType").startsWith("audio/mp4") }
                .thenByDescending { it.optLong("bitrate") })
            .firstOrNull()?.optString("url")
    }

    // ── Plumbing ──────────────────────────────────────────────────────────────
    /** POST one youtubei endpoint with the web music client's context; the parsed body, or null. */
    private fun post(endpoint: String, payload: JSONObject): JSONObject? {
        return try {
            // The context is put into the caller's payload object itself, so the object is changed
            // after the call.
            payload.put("context", JSONObject().put("client", JSONObject()
                .put("clientName", "WEB_REMIX").put("clientVersion", "1.20241127.01.00")
                .put("hl", "en").put("gl", "US")))
            val req = Request.Builder()
                .url("$API/$endpoint?prettyPrint=false")
                .header("user-agent", USER_AGENT)
                .header("origin", "https://music.youtube.com")
                .header("referer", "https://music.youtube.com/")
                .post(payload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // A non-2xx reply gives null; a body that isn't JSON throws and is caught below.
            http.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string()?.let(::JSONObject) else null }
        } catch (e: Exception) {
            null
        }
    }
}
