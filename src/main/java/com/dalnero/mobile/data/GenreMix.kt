package com.dalnero.mobile.data

/** One personalised mix: a style name + its track shelf. */
data class GenreMix(val index: Int, val genre: Genre, val tracks: List<Track>)
