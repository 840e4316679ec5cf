/*
 * Groups liked and cached tracks into albums keyed by album and artist, then ranks them by size
 * and name.
 */
package com.dalnero.mobile.data

fun buildSavedAlbums(
    liked: List<Track>,
    cached: List<Track>,
    local: List<Track>,
    limit: Int = 12
): List<SavedAlbum> {
    // Liked tracks come before cached, so a duplicate id keeps the liked copy; local tracks are
    // used only when both are empty.
    val source = (liked + cached)
        .distinctBy { it.id }
        .ifEmpty { local.distinctBy { it.id } }
    return source.groupBy {
        // A blank album falls back to the title, so each single forms its own group.
        val name = it.album.ifBlank { it.title }.trim().lowercase()
        val artist = it.artist.trim().lowercase()
        "$name|$artist"
    }.values.map { tracks ->
        val first = tracks.first()
        // Names keep the first track's original casing.
        SavedAlbum(
            name = first.album.ifBlank { first.title },
            artist = first.artist.ifBlank { first.title },
            cover = first,
            tracks = tracks
        )
    }.sortedWith(compareByDescending<SavedAlbum> { it.count }.thenBy { it.name.lowercase() }).take(limit)
}
