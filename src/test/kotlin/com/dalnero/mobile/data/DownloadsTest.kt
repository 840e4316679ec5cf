package com.dalnero.mobile.data

import android.content.SharedPreferences
import com.dalnero.mobile.web.WebStandIn
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before fun server() = WebStandIn.start()

    /**
     * Polls every 20 ms for up to 20 s and asserts only that the download stopped, not that it
     * succeeded, so the failure test can use it too.
     */
    private fun downloadAndWait(track: Track) {
        Downloads.remove(ctx, track) // an earlier test of the run may have kept it already
        Downloads.download(ctx, track)
        val end = System.currentTimeMillis() + 20_000
        while (Downloads.isDownloading(track.id) && System.currentTimeMillis() < end) Thread.sleep(20)
        assertFalse(Downloads.isDownloading(track.id))
    }

    @Test fun directDownloadKeepsTheDeclaredBytes() {
        val track = Innertube.searchSongs("iron sunrise", 1).single()
        downloadAndWait(track)
        val file = Downloads.fileFor(track.id)!!
        assertEquals("gkIronSun07.m4a", file.name)
        // The kept file must be exactly as long as the size the source declares for the resolved
        // URL, proving the whole body was written.
        assertEquals(Innertube.declaredSize(Innertube.resolveAudioUrl(track.id)!!), file.length())
        // The finished track is expected at the head of items.
        assertEquals(track, Downloads.items.first())
        assertNull(Downloads.errors[track.id])
        Downloads.remove(ctx, track) // Downloads is one object for the whole run: leave it as found
    }

    @Test fun hlsDownloadFollowsARelativeVariantAndStartsWithTheInitSection() {
        // Track 1008 has no progressive transcoding: its abr_sq master playlist points at an fMP4 variant.
        val track = SoundCloud.search("night drip", 1).single()
        downloadAndWait(track)
        val file = Downloads.fileFor(track.id)!!
        // The id sc:1008 becomes sc_1008 in the file name.
        assertEquals("sc_1008.m4a", file.name)
        // Init section + segments in order rebuild the stream's whole audio, as its progressive copy serves it.
        val whole = OkHttpClient().newCall(Request.Builder().url("https://cf-media.sndcdn.com/1008/mp3_1_0.mp3").build())
            .execute().use { it.body!!.bytes() }
        // Compared byte for byte with the progressive copy of the same stream.
        assertArrayEquals(whole, file.readBytes())

        // Relative URIs resolve against the playlist's directory, an absolute URI is kept as is,
        // and the EXT-X-MAP init section comes first.
        val plan = Downloads.hlsPlan(
            "#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:4,\nseg-0.m4s\n#EXTINF:4,\nhttps://cdn.example/s1.m4s\n",
            "https://host.example/a/b/index.m3u8")
        assertEquals(listOf("https://host.example/a/b/init.mp4", "https://host.example/a/b/seg-0.m4s",
            "https://cdn.example/s1.m4s"), plan)
        // A playlist with no segments must make hlsPlan fail rather than return an empty plan.
        assertTrue(runCatching { Downloads.hlsPlan("#EXTM3U\n#EXT-X-ENDLIST\n", "https://h/x.m3u8") }.isFailure)
        Downloads.remove(ctx, track)
    }

    @Test fun anEncryptedStreamIsRefusedAndTheFailureRecorded() {
        val track = SoundCloud.search("vault tape", 1).single()
        downloadAndWait(track)
        assertFalse(Downloads.isDownloaded(track.id))
        // The failure is kept as a message in errors, and no item is added.
        assertEquals("Download failed", Downloads.errors[track.id])
        assertTrue(Downloads.items.none { it.id == track.id })
        Downloads.remove(ctx, track)
    }

    @Test fun theListIsPersistedAndReloaded() {
        val track = Innertube.searchSongs("cold cash flow", 1).single()
        downloadAndWait(track)
        // The list is written just after progress clears.
        val prefs = Downloads::class.java.getDeclaredField("prefs").apply { isAccessible = true }.get(Downloads) as SharedPreferences
        val end = System.currentTimeMillis() + 5_000
        // The write can lag the end of progress, so this waits up to 5 s for the id to appear in
        // the stored string.
        while (prefs.getString("items", "")!!.contains(track.id).not() && System.currentTimeMillis() < end) Thread.sleep(20)
        val load = Downloads::class.java.getDeclaredMethod("load").apply { isAccessible = true }
        // Emptying the list first proves that load rebuilds it from prefs.
        Downloads.items.clear()
        load.invoke(Downloads)
        assertTrue(Downloads.items.any { it == track })
        assertTrue(Downloads.isDownloaded(track.id))

        Downloads.remove(ctx, track)
        // Reloading after remove shows that the removal was persisted too.
        load.invoke(Downloads)
        assertTrue(Downloads.items.none { it.id == track.id })
        assertFalse(Downloads.isDownloaded(track.id))
    }
}
