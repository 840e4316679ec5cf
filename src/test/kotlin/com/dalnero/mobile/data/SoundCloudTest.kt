package com.dalnero.mobile.data

import com.dalnero.mobile.web.WebStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SoundCloudTest {
    @Before fun server() = WebStandIn.start()

    @Test fun searchKeepsOnlyPlayableTracks() {
        // Of the five "tape" tracks, one is not streamable, one is blocked and one still processing.
        val found = SoundCloud.search("tape", 20)
        assertEquals(listOf("sc:1013", "sc:1014"), found.map { it.id })
        assertEquals("https://i1.sndcdn.com/artworks-1013-t500x500.jpg", found[0].artUrl)
        // No artwork (a JSON null): the uploader's avatar stands in, at the larger size.
        assertEquals("https://i1.sndcdn.com/avatars-17-t500x500.jpg", found[1].artUrl)
        val glass = SoundCloud.search("glass hearts", 1).single()
        // full_duration (204,999 ms) wins over duration and is truncated to whole seconds.
        assertEquals(Track("sc:1001", "Glass Hearts", "Nova Lane", "Neon Tide", 204, glass.artUrl, "sc"), glass)
        assertTrue(SoundCloud.search(" ", 20).isEmpty())
    }

    @Test fun aRejectedClientIdIsScrapedAgainOnce() {
        assertTrue(SoundCloud.search("nova", 5).isNotEmpty())
        val pages = WebStandIn.hits("soundcloud.com/?")
        val searches = WebStandIn.hits("soundcloud.com/search/tracks")
        WebStandIn.rotateClientId()
        // The stale id gets a 401; the id is re-scraped from the page and the search retried.
        assertEquals(listOf("Glass Hearts", "Summer Static"), SoundCloud.search("nova", 5).map { it.title })
        assertEquals(pages + 1, WebStandIn.hits("soundcloud.com/?"))
        assertEquals(searches + 2, WebStandIn.hits("soundcloud.com/search/tracks"))
    }

    @Test fun transcodingsAreTriedBestFirst() {
        // HLS abr_sq first although the API lists it last.
        val hls = SoundCloud.resolveStream("sc:1002", false)!!
        assertTrue(hls.url, hls.url.contains("/master/1002/abr_sq.m3u8"))
        assertEquals(true to "m4a", hls.hls to hls.extension)
        // A snipped (preview) transcoding is skipped; AAC HLS beats other HLS.
        assertTrue(SoundCloud.resolveStream("sc:1013", false)!!.url.contains("/1013/aac_160k.m3u8"))
        // Progressive first when preferred.
        assertEquals(StreamSource("https://cf-media.sndcdn.com/1004/mp3_1_0.mp3?Policy=stand-in", false, "mp3"),
            SoundCloud.resolveStream("sc:1004", true))
        assertNull(SoundCloud.resolveStream("sc:999999", false))
        assertNull(SoundCloud.resolveStream("sc:", false))
    }

    @Test fun resolvedStreamsAreCachedUntilTheyExpire() {
        val first = SoundCloud.resolveStream("sc:1006", false)!!
        val lookups = WebStandIn.hits("api-v2.soundcloud.com/tracks/1006?")
        assertSame(first, SoundCloud.resolveStream("sc:1006", false))
        assertEquals(lookups, WebStandIn.hits("api-v2.soundcloud.com/tracks/1006?"))
        // Age the entry past 25 minutes: the next call resolves again.
        val field = SoundCloud::class.java.getDeclaredField("streams").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val streams = field.get(SoundCloud) as HashMap<String, Pair<Long, StreamSource>>
        synchronized(streams) { streams["1006"] = (System.currentTimeMillis() - 25L * 60 * 1000 - 1) to first }
        assertEquals(first, SoundCloud.resolveStream("sc:1006", false))
        assertEquals(lookups + 1, WebStandIn.hits("api-v2.soundcloud.com/tracks/1006?"))
    }
}
