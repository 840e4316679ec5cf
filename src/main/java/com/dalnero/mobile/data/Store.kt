/*
 * Persists liked tracks, recently played tracks, all played tracks and per-id play counts as JSON
 * strings in one private SharedPreferences file. Each change reads a whole list through read,
 * edits a copy and rewrites it through write. Tracks are matched by id, and the newest items sit
 * at index zero. Missing or corrupt JSON reads back as empty.
 */
package com.dalnero.mobile.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/** User data persisted on-device: liked tracks and recently played. */
class Store(context: Context) {
    private val prefs = context.getSharedPreferences("liner_mobile", Context.MODE_PRIVATE)

    fun liked(): List<Track> = read("liked")
    fun recent(): List<Track> = read("recent")

    fun isLiked(id: String) = liked().any { it.id == id }

    fun toggleLike(track: Track) {
        val list = liked().toMutableList()
        // A track that is already liked is removed entirely; otherwise it goes to the front.
        if (list.any { it.id == track.id }) list.removeAll { it.id == track.id }
        else list.add(0, track)
        write("liked", list)
    }

    /** Bulk-like, skipping duplicates. */
    fun likeAll(tracks: List<Track>) {
        val list = liked().toMutableList()
        // Reversing before prepending keeps the input order at the front, so [a,b] becomes
        // [a,b,...old].
        tracks.reversed().forEach { t ->
            if (list.none { it.id == t.id }) list.add(0, t)
        }
        write("liked", list)
    }

    /**
     * Records a play: bumps its play count (for the Most Played view)
     * and adds it to the de-duplicated "all played songs" history (capped at 300).
     */
    fun recordPlay(track: Track) {
        val counts = playCounts().toMutableMap()
        counts[track.id] = (counts[track.id] ?: 0) + 1
        prefs.edit().putString("plays",
            JSONObject().apply { counts.forEach { (k, v) -> put(k, v) } }.toString()).apply()

        val list = played().toMutableList()
        // The count is saved before this early return, so repeat plays still add to it, but the
        // history keeps the track's first position.
        if (list.any { it.id == track.id }) return
        list.add(0, track)
        write("played", list.take(300))
    }

    fun playCounts(): Map<String, Int> = try {
        val raw = prefs.getString("plays", null)
        if (raw.isNullOrEmpty()) emptyMap()
        else JSONObject(raw).let { o -> o.keys().asSequence().associateWith { o.optInt(it, 0) } }
    } catch (_: Exception) { emptyMap() }

    fun played(): List<Track> = read("played")

    /** Most-played songs (descending by count), capped. Only tracks with plays > 0. */
    fun mostPlayed(limit: Int = 12): List<Pair<Track, Int>> {
        val counts = playCounts()
        // Tracks absent from the played history are not ranked, even if they have counts.
        return played()
            .filter { (counts[it.id] ?: 0) > 0 }
            .sortedByDescending { counts[it.id] ?: 0 }
            .take(limit)
            .map { it to (counts[it.id] ?: 0) }
    }

    fun addRecent(track: Track) {
        // Dropping the old entry first moves a replayed track to the front instead of duplicating
        // it.
        val list = recent().filter { it.id != track.id }.toMutableList()
        list.add(0, track)
        write("recent", list.take(60))
    }

    private fun read(key: String): List<Track> = try {
        val raw = prefs.getString(key, null) ?: return emptyList()
        if (raw.isEmpty()) return emptyList()
        // Array elements that are not objects are skipped, and any parse error yields an empty
        // list.
        val arr = JSONArray(raw)
        (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(Track::fromJson) }
    } catch (_: Exception) { emptyList() }

    private fun write(key: String, list: List<Track>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(key, arr.toString()).apply()
    }
}
