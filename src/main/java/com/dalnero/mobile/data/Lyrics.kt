package com.dalnero.mobile.data

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** One synced line: when it starts and what it says. */
data class LyricLine(val timeMs: Long, val text: String)

/** Synced lyrics from lrclib.net, looked up by title, artist, album and duration. */
object Lyrics {
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(45, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /** The track's synced lines sorted by time; empty on a miss or any failure. */
    suspend fun fetch(track: Track): List<LyricLine> = withContext(Dispatchers.IO) {
        try {
            val url = "https://lrclib.net/api/get".toHttpUrl().newBuilder()
                .addQueryParameter("track_name", track.title)
                .addQueryParameter("artist_name", track.artist)
                .addQueryParameter("album_name", track.album)
                .addQueryParameter("duration", track.durationSec.toString())
                .build()
            val req = Request.Builder().url(url).header("user-agent", "com.dalnero.mobile").build()
            // A miss is a 404.
            val body = http.newCall(req).execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
                ?: return@withContext emptyList()
            val lrc = JSONObject(body).optString("syncedLyrics").takeUnless { it == "null" }.orEmpty()
            parse(lrc)
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** LRC: each `[mm:ss.xx]` stamp on a line gives that line's text at that time. */
    private fun parse(lrc: String): List<LyricLine> {
        val stamp = Regex("""\[(\d+):(\d{1,2}(?:[.:]\d{1,3})?)]""")
        val out = ArrayList<LyricLine>()
        for (line in lrc.lines()) {
            val stamps = stamp.findAll(line).toList()
            if (stamps.isEmpty()) continue
            val text = line.substring(stamps.last().range.last + 1).trim()
            for (s in stamps) {
                val sec = s.groupValues[2].replace(':', '.').toDouble()
                out.add(LyricLine(s.groupValues[1].toLong() * 60_000 + Math.round(sec * 1000), text))
            }
        }
        return out.sortedBy { it.timeMs }
    }
}
