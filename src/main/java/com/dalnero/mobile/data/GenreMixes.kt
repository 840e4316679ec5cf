package com.dalnero.mobile.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * "For you" personalised mixes shown on Home. For each style a user follows
 * (up to eight) we search songs with that style's query and show the result
 * as one shelf per style.
 */
object GenreMixes {

    /** Ready mixes, in the order of the followed styles. */
    val mixes = mutableStateListOf<GenreMix>()
    /**
     * Stays true from refresh() until its fetch loop ends; while true, ensure() ignores new
     * requests.
     */
    var loading by mutableStateOf(false); private set
    /** Set when nothing could be fetched. */
    var error by mutableStateOf<String?>(null); private set

    /** The follow-set we last built, so we rebuild only when it changes. */
    private var loadedKeys: List<String> = emptyList()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Build mixes for [genres] unless we already built this exact set. */
    fun ensure(genres: List<Genre>) {
        val keys = genres.map { it.key }
        // Checked before the loading guard, so an empty follow-set clears the shelves right away.
        if (keys.isEmpty()) { if (mixes.isNotEmpty()) mixes.clear(); loadedKeys = emptyList(); return }
        if (loading) return
        // Same keys in the same order with shelves present means nothing to rebuild. If every
        // search failed, mixes is empty, so the next call retries.
        if (keys == loadedKeys && mixes.isNotEmpty()) return
        refresh(genres)
    }

    /** Re-fetch and rebuild the mixes for [genres]. */
    fun refresh(genres: List<Genre>) {
        // Only the first eight followed styles get a shelf; for example, 11 followed styles give 8
        // searches.
        val order = if (genres.isEmpty()) emptyList() else genres.take(8)
        // Recorded before fetching, so ensure() compares against the requested set even if the
        // fetch later fails.
        loadedKeys = order.map { it.key }
        if (order.isEmpty()) { mixes.clear(); error = null; loading = false; return }
        loading = true; error = null
        scope.launch {
            // Build one mix per style, tolerating individual failures.
            val built = mutableListOf<GenreMix>()
            // Searches run one after another, so shelves appear in follow order. The index i keeps
            // each style's slot, leaving gaps when a style is skipped.
            for ((i, genre) in order.withIndex()) {
                // A failed search counts as empty and only that style is skipped.
                val tracks = runCatching { Innertube.searchSongs(genre.query, 30) }
                    .getOrDefault(emptyList())
                if (tracks.isNotEmpty()) {
                    // Publish each mix as soon as it lands so the feed fills in
                    // one by one instead of all at once at the very end.
                    built += GenreMix(index = i, genre = genre, tracks = tracks)
                    // Old shelves stay until the first new one arrives; from then the list holds
                    // only this build's shelves.
                    mixes.clear(); mixes.addAll(built)
                }
            }
            loading = false
            // Set only when every search came back empty; partial results show with no error.
            if (built.isEmpty()) error = "Could not build your mixes"
        }
    }

    /**
     * Emptying loadedKeys makes the next ensure() rebuild even for the same styles. The loading
     * flag is left as it is.
     */
    fun clear() {
        mixes.clear(); loadedKeys = emptyList(); error = null
    }
}
