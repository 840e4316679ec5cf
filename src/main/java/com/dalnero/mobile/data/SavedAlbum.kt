package com.dalnero.mobile.data

/** An album gathered from saved tracks; [cover] is the track whose artwork stands for it. */
data class SavedAlbum(
    val name: String,
    val artist: String,
    val cover: Track,
    val tracks: List<Track>,
) {
    val count: Int get() = tracks.size
}
