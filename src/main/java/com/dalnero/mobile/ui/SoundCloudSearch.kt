package com.dalnero.mobile.ui

import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.Track

// Any failure of the search yields an empty result list.
internal fun soundCloudSearch(cleaned: String): List<Track> {
    return try {
        // Each search requests at most 20 tracks.
        SoundCloud.search(cleaned, 20)
    } catch (e: Throwable) {
        emptyList()
    }
}
