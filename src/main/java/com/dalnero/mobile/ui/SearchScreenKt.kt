package com.dalnero.mobile.ui

import com.dalnero.mobile.data.Innertube
import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.SpotifyImport
import com.dalnero.mobile.data.Track
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Spotify import and search helpers for the search screen.

// Entries of a Spotify import; any failure yields an empty list.
internal fun readSpotifyEntries(cleaned: String): List<SpotifyImport.Entry> =
    runCatching { SpotifyImport.entries(cleaned) }.getOrNull().orEmpty()

// Searches the selected source; for All, both sources are queried in
// parallel and their results interleaved. Failures yield empty results.
internal suspend fun searchTracks(selected: Source, cleaned: String): List<Track> = when (selected) {
    Source.YouTube -> runCatching { Innertube.searchSongs(cleaned, 30) }.getOrNull().orEmpty()
    Source.SoundCloud -> runCatching { SoundCloud.search(cleaned, 30) }.getOrNull().orEmpty()
    // Each async catches its own failure, so one source failing leaves the other's results intact
    // rather than cancelling this scope.
    Source.All -> coroutineScope {
        // Each source is asked for 20 here instead of 30.
        val yt = async { runCatching { Innertube.searchSongs(cleaned, 20) }.getOrNull().orEmpty() }
        val sc = async { soundCloudSearch(cleaned) }
        // Both requests are already running, so awaiting YouTube first does not delay SoundCloud.
        interleave(yt.await(), sc.await())
    }
}
