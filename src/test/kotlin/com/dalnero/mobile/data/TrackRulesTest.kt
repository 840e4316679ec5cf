/*
 * Checks two pure rules with no network: `Track.art` rewrites an art URL's size token for a
 * requested pixel size, by source, and `buildSavedAlbums` merges liked and cached tracks into
 * albums.
 */
package com.dalnero.mobile.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrackRulesTest {
    private fun t(id: String, album: String, artist: String = "Nova Lane", title: String = "T$id") =
        Track(id, title, artist, album, 100, null)

    @Test fun artIsRescaledPerSource() {
        // A googleusercontent URL gets its w and h values set to the requested size, and the rest
        // of the suffix is kept.
        val yt = t("y", "").copy(artUrl = "https://lh3.googleusercontent.com/x=w120-h120-l90-rj")
        assertEquals("https://lh3.googleusercontent.com/x=w544-h544-l90-rj", yt.art(544))
        val sc = t("s", "").copy(artUrl = "https://i1.sndcdn.com/artworks-1-large.jpg")
        // For sndcdn art the threshold is 400. At 400 or more "large" becomes t500x500, below it
        // t500x500 drops back to "large", and 399 keeps "large".
        assertEquals("https://i1.sndcdn.com/artworks-1-t500x500.jpg", sc.art(400))
        assertEquals("https://i1.sndcdn.com/artworks-1-large.jpg", sc.art(399))
        assertEquals("https://i1.sndcdn.com/artworks-1-large.jpg", sc.copy(artUrl = "https://i1.sndcdn.com/artworks-1-t500x500.jpg").art(96))
        // The size token must sit right before the extension.
        assertEquals("https://h/large-x.jpg", sc.copy(artUrl = "https://h/large-x.jpg").art(500))
        // No art URL gives null whatever the size.
        assertNull(t("n", "").art(500))
    }

    @Test fun savedAlbumsGroupLikedAndCachedTracks() {
        // Tracks 1 and 2 share one album, since " neon tide " and "NOVA LANE" match once case and
        // edge spaces are ignored. An empty album falls back to the title, "Single". The cached
        // copy of track 1 is ignored.
        val liked = listOf(t("1", "Neon Tide"), t("2", " neon tide ", "NOVA LANE"), t("3", "", title = "Single"))
        val cached = listOf(t("1", "Other"), t("4", "Concrete Psalms", "Kilo Verse"), t("5", "Concrete Psalms", "Kilo Verse"),
            t("6", "Aardvark"))
        val albums = buildSavedAlbums(liked, cached, listOf(t("L", "Local")))
        // The first copy of a track wins; the album key ignores case and edge spaces; by count, then name.
        assertEquals(listOf("Concrete Psalms", "Neon Tide", "Aardvark", "Single"), albums.map { it.name })
        assertEquals(listOf("1", "2"), albums[1].tracks.map { it.id })
        assertEquals(2, albums[1].count)
        assertEquals("1", albums[1].cover.id)
        assertEquals(2, buildSavedAlbums(liked, cached, emptyList(), limit = 2).size)
        // Local tracks only when nothing is liked or cached.
        assertEquals(listOf("Local"), buildSavedAlbums(emptyList(), emptyList(), listOf(t("L", "Local"))).map { it.name })
    }
}
