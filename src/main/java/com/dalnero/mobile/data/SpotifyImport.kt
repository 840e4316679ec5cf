package com.dalnero.mobile.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Spotify link import. A track, album or playlist link is read from its public embed page,
 * which carries the listing as JSON; each entry is then matched on YouTube Music.
 */
object SpotifyImport {
    /** One listed song: its title and artist names. */
    data class Entry(val title: String, val artists: List<String>)

    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** The songs a track, album or playlist link lists; empty when the link can't be read. */
    fun entries(url: String): List<Entry> {
        // open.spotify.com/[intl-xx/]<type>/<id>?si=… or spotify:<type>:<id>.
        val m = Regex("""(track|album|playlist)[/:]([A-Za-z0-9]+)""").find(url.trim()) ?: return emptyList()
        val (type, id) = m.destructured
        val html = get("https://open.spotify.com/embed/$type/$id") ?: return emptyList()
        val json = Regex("""<script[^>]*id="__NEXT_DATA__"[^>]*>(.*?)</script>""", RegexOption.DOT_MATCHES_ALL)
            .find(html)?.groupValues?.get(1) ?: return emptyList()
        val entity = runCatching {
            JSONObject(json).getJSONObject("props").getJSONObject("pageProps")
                .getJSONObject("state").getJSONObject("data").getJSONObject("entity")
        }.getOrNull() ?: return emptyList()
        val list = entity.optJSONArray("trackList")
        if (list == null) {
            val title = entity.optString("name").ifEmpty { entity.optString("title") }.trim()
            val artists = names(entity.optJSONArray("artists"))
            return if (title.isEmpty()) emptyList() else listOf(Entry(title, artists))
        }
        // A list item names its artists in "subtitle", joined by commas.
        return (0 until list.length()).mapNotNull { list.optJSONObject(it) }.mapNotNull { t ->
            val title = t.optString("title").trim().ifEmpty { return@mapNotNull null }
            Entry(title, t.optString("subtitle").split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

    private fun names(arr: JSONArray?): List<String> =
        (0 until (arr?.length() ?: 0)).mapNotNull { arr?.optJSONObject(it)?.optString("name")?.trim() }
            .filter { it.isNotEmpty() }

    /** Each entry's best YouTube Music song, in entry order; [onProgress] gets the count done after each. */
    suspend fun match(entries: List<Entry>, onProgress: (Int) -> Unit): List<Track> {
        val out = ArrayList<Track>()
        for ((i, e) in entries.withIndex()) {
            val query = (listOf(e.title) + e.artists).joinToString(" ")
            withContext(Dispatchers.IO) { Innertube.searchSongs(query, 5).firstOrNull() }?.let { out.add(it) }
            onProgress(i + 1)
        }
        return out
    }

    private fun get(url: String): String? {
        return try {
            val req = Request.Builder().url(url)
                .header("user-agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36")
                .header("accept", "text/html")
                .build()
            http.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        } catch (e: Exception) {
            null
        }
    }
}
