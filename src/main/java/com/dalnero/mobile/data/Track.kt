package com.dalnero.mobile.data

import org.json.JSONObject

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationSec: Int,
    val artUrl: String?,
    /** Where this track came from: [SOURCE_YOUTUBE], [SOURCE_SOUNDCLOUD] or [SOURCE_LOCAL]. */
    val source: String = SOURCE_YOUTUBE
) {
    val isSoundCloud: Boolean get() = source == SOURCE_SOUNDCLOUD
    val isLocal: Boolean get() = source == SOURCE_LOCAL

    /** Returns this track's cover scaled to [size] px. Knows the URL patterns of
     *  YouTube (…=wN-hN) and SoundCloud (…-large / -t500x500) so we can request a
     *  bigger image (e.g. 500px) instead of always the small thumbnail. */
    fun art(size: Int): String? {
        val u = artUrl ?: return null
        return when {
            "=w" in u -> Regex("=w\\d+-h\\d+").replace(u, "=w$size-h$size")
            // SoundCloud offers fixed sizes, so 400 or more maps to -t500x500 and smaller to
            // -large; the suffix must sit right before the extension dot, and unmatched URLs come
            // back unchanged.
            size >= 400 -> Regex("-(large|t300x300|crop|badge)(?=\\.)").replace(u, "-t500x500")
            else -> Regex("-(t500x500|t300x300|crop|badge)(?=\\.)").replace(u, "-large")
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("artist", artist)
        .put("album", album).put("durationSec", durationSec)
        .put("artUrl", artUrl ?: JSONObject.NULL)
        .put("source", source)

    companion object {
        fun fromJson(o: JSONObject) = Track(
            id = o.optString("id"),
            title = o.optString("title"),
            artist = o.optString("artist"),
            album = o.optString("album"),
            durationSec = o.optInt("durationSec"),
            artUrl = if (o.isNull("artUrl")) null else o.optString("artUrl").ifEmpty { null },
            source = o.optString("source").ifEmpty { SOURCE_YOUTUBE }
        )
    }
}
