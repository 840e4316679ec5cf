/*
 * Defines track source codes and formats durations as m:ss; formatTime shows --:-- for
 * non-positive seconds, so 125 gives 2:05.
 */
@file:JvmName("TrackKt")

package com.dalnero.mobile.data

const val SOURCE_YOUTUBE = "yt"
const val SOURCE_SOUNDCLOUD = "sc"
const val SOURCE_LOCAL = "local"

fun formatTime(seconds: Int): String {
    if (seconds <= 0) return "--:--"
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

fun formatMillis(ms: Long): String {
    val s = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
