package com.dalnero.mobile.data

import com.dalnero.mobile.web.WebStandIn
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Innertube, SpotifyImport and Lyrics through the app's calls, against the web stand-in. */
@RunWith(RobolectricTestRunner::class)
class WebSourcesTest {
    @Before fun server() = WebStandIn.start()

    @Test fun youtubeSearchGivesSongsWithCoverAndStreamWithDeclaredSize() {
        val found = Innertube.searchSongs("pop hits", 30)
        // Three songs come back although up to 30 were allowed.
        assertEquals(listOf("Glass Hearts", "Summer Static", "Paper Planets"), found.map { it.title })
        val t = found[0]
        // The title, artist, album and duration are read from the result, and the source is tagged
        // "yt".
        assertEquals(Track("nvGlassHt01", "Glass Hearts", "Nova Lane", "Neon Tide", 204, t.artUrl, "yt"), t)
        assertTrue(t.art(544)!!.endsWith("=w544-h544-l90-rj"))
        // The query's words rank: title + artist beat artist alone.
        assertEquals("Paper Planets", Innertube.searchSongs("paper planets nova", 2).first().title)
        // A query with no matches and a blank query both give an empty list rather than an error.
        assertTrue(Innertube.searchSongs("chaabi maroc", 30).isEmpty())
        assertTrue(Innertube.searchSongs("  ", 30).isEmpty())

        val url = Innertube.resolveAudioUrl(t.id)!!
        assertTrue(url, url.contains("mime=audio%2Fmp4")) // MP4 audio is chosen over a higher-bitrate WebM
        // A URL that declares no size gives -1.
        assertTrue(Innertube.declaredSize(url) > 100_000)
        assertEquals(-1L, Innertube.declaredSize("https://example.org/a.mp3?x=1"))
        // An unknown video resolves to null rather than throwing.
        assertNull(Innertube.resolveAudioUrl("noSuchVideo"))
    }

    @Test fun youtubeUrisRoundTripAndStayApartFromSoundCloud() {
        // uriFor and videoIdFromUri invert each other, and each source's parser returns null for
        // the other source's URI.
        assertEquals("nvGlassHt01", Innertube.videoIdFromUri(Innertube.uriFor("nvGlassHt01")))
        assertNull(Innertube.videoIdFromUri(SoundCloud.uriFor("sc:1001")))
        assertNull(SoundCloud.trackIdFromUri(Innertube.uriFor("nvGlassHt01")))
    }

    @Test fun spotifyLinksMatchOnYouTubeWithProgressAndMissesLeftOut() = runBlocking {
        // A locale segment ("intl-fr") and an "si" query are tolerated in the link.
        val album = SpotifyImport.entries("https://open.spotify.com/intl-fr/album/5NeonTideAlbumNovaLane?si=abc")
        assertEquals(SpotifyImport.Entry("Glass Hearts", listOf("Nova Lane")), album[0])
        assertEquals(3, album.size)
        val playlist = SpotifyImport.entries("https://open.spotify.com/playlist/37LateNightDriveMix001")
        val progress = ArrayList<Int>()
        // The callback fires once per entry, the miss included, so the progress ends at the entry
        // count. Matches keep the playlist's order.
        val matched = SpotifyImport.match(playlist) { progress.add(it) }
        assertEquals(listOf(1, 2, 3, 4), progress)
        // "Velvet Orchard" is nowhere on YouTube Music, so it is left out.
        assertEquals(listOf("smNightDr08", "gkHighwGh06", "kvBlockLt04"), matched.map { it.id })
        assertEquals(listOf(SpotifyImport.Entry("Block Letters", listOf("Kilo Verse"))),
            SpotifyImport.entries("spotify:track:4BlockLettersKiloVerse"))
        assertTrue(SpotifyImport.entries("https://open.spotify.com/album/unknownAlbum").isEmpty())
        assertTrue(SpotifyImport.entries("not a link").isEmpty())
    }

    @Test fun lyricsAreParsedSortedAndEmptyOnAMiss() = runBlocking {
        val track = Innertube.searchSongs("glass hearts", 1).single()
        val lines = Lyrics.fetch(track)
        // Two stamps on one line give two lines; the lines come sorted by time.
        assertEquals(listOf(2_500L, 10_000L, 20_250L, 30_000L, 40_000L), lines.map { it.timeMs })
        assertEquals(LyricLine(40_000, "Glass hearts in the neon tide"), lines.last())
        assertEquals("Hold on, hold on", lines.first().text)
        // No lyrics for the song (404), or a duration too far from the catalogue's.
        assertTrue(Lyrics.fetch(Innertube.searchSongs("paper planets", 1).single()).isEmpty())
        // Trace: the catalogue gives 204 s, and 260 s is far enough from that to reject the
        // lyrics.
        assertTrue(Lyrics.fetch(track.copy(durationSec = 260)).isEmpty())
    }
}
