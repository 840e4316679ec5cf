/*
 * Checks the Playback singleton end to end through its media controller and PlayerService in
 * Robolectric, and unit-tests RangeHttpDataSource, LinerMediaSourceFactory and Eq. The player
 * loads on its own thread while waitFor keeps pumping the main Looper, where controller callbacks
 * land. Playback, Eq, downloads and the entries of MediaSessionService.running all outlive a test.
 * So tests skip downloaded tracks, reset fields by reflection where a clean start matters, and
 * compare WebStandIn hit counts before and after. Most tests end by pausing, so a later test does
 * not inherit a playing player.
 */
package com.dalnero.mobile.playback

import android.app.Application
import android.content.Context
import android.media.audiofx.Equalizer
import android.net.Uri
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Innertube
import com.dalnero.mobile.data.SOURCE_LOCAL
import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.web.WebStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.Optional
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEqualizer

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The shadow of the main Looper: `idle()` runs what is posted there, and `idleFor` also moves
     * its clock forward.
     */
    private val main get() = shadowOf(Looper.getMainLooper())

    @Before fun start() { WebStandIn.start() }

    /** Runs the main Looper until [cond] holds; the player loads on its own thread meanwhile. */
    private fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            main.idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out; error=${Playback.errorMessage}" }
            Thread.sleep(20)
        }
    }

    /**
     * Temporary files of 4096 bytes, removed when the JVM exits. The file URI serves as both the
     * track id and what the player opens, and the tracks are tagged SOURCE_LOCAL.
     */
    private fun localTracks(n: Int) = List(n) { i ->
        val f = File.createTempFile("local$i-", ".mp3").apply { deleteOnExit(); writeBytes(ByteArray(4096) { it.toByte() }) }
        Track(Uri.fromFile(f).toString(), "Local $i", "Me", "", 60, null, SOURCE_LOCAL)
    }

    @Test fun playsSoundCloudAndYouTubeTracksThroughTheService() {
        // Downloaded tracks play from their file, and other tests download some.
        val sc = SoundCloud.search("Nova Lane Kilo Verse").first { !Downloads.isDownloaded(it.id) }
        val yt = Innertube.searchSongs("Nova Lane Kilo Verse").first { !Downloads.isDownloaded(it.id) }
        // Hit counts are taken first, because earlier tests have already made requests.
        val (hls, video) = WebStandIn.hits("cf-hls-media.sndcdn.com") to WebStandIn.hits("googlevideo.com/videoplayback")
        Playback.play(app, listOf(sc, yt), 0)
        waitFor { Playback.current == sc && Playback.isPlaying }
        // SoundCloud plays over HLS, so the HLS host must see at least two new requests.
        assertTrue(WebStandIn.hits("cf-hls-media.sndcdn.com") >= hls + 2)
        // The HLS playlist's segments tell the length.
        assertTrue(abs(Playback.durationMs - sc.durationSec * 1000L) < 1000)
        // Moves the Looper clock by three seconds. `refresh` then reads the player's position,
        // which must have advanced at least that far.
        main.idleFor(Duration.ofSeconds(3))
        Playback.refresh()
        assertTrue(Playback.positionMs >= 3000)

        Playback.next()
        waitFor { Playback.current == yt && Playback.isPlaying }
        assertTrue(WebStandIn.hits("googlevideo.com/videoplayback") > video)
        assertNull(Playback.errorMessage)
        // The test ends paused so the shared player is not left playing.
        Playback.togglePlay()
        waitFor { !Playback.isPlaying }
    }

    @Test fun failingStreamSetsErrorMessage() {
        val missing = Track("zzNoSuchId9", "Gone", "Nobody", "", 100, null)
        Playback.play(app, listOf(missing), 0)
        waitFor { Playback.errorMessage != null }
        assertEquals("Could not play this track", Playback.errorMessage)
        assertFalse(Playback.isPlaying)
    }

    @Test fun togglePlayFromIdlePrepares() {
        val track = localTracks(1)[0]
        val file = File(Uri.parse(track.id).path!!)
        // The file is removed before play so that loading fails and the player is left idle.
        file.delete()
        Playback.play(app, listOf(track), 0)
        waitFor { Playback.errorMessage != null }
        // The player is idle after the error: once the file is there, play alone loads it again.
        file.writeBytes(ByteArray(2048))
        Playback.togglePlay()
        waitFor { Playback.isPlaying }
        Playback.togglePlay()
        waitFor { !Playback.isPlaying }
    }

    @Test fun aRefusedConnectionIsTriedAgainByTheNextPlay() {
        // From a fresh start (Playback lives as long as the test process), with a service that
        // turns the first connection away.
        Playback.controller?.release()
        // Clears `started` and the Compose state behind the `controller` property, so the next
        // play connects again from scratch.
        Playback.javaClass.getDeclaredField("started").apply { isAccessible = true }.setBoolean(Playback, false)
        @Suppress("UNCHECKED_CAST")
        (Playback.javaClass.getDeclaredField("controller\$delegate").apply { isAccessible = true }.get(Playback)
            as androidx.compose.runtime.MutableState<Any?>).value = null
        val key = PlayerService::class.java.name
        val service = MediaSessionService.running[key]
        // This service offers no session, so the controller's connection is refused and
        // `controller` stays null.
        MediaSessionService.running[key] = object : MediaSessionService() {
            override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = null
        }
        val tracks = localTracks(1)
        Playback.play(app, tracks, 0)
        main.idle()
        assertNull(Playback.controller)
        // The real service entry is put back (or the slot emptied) before the retry, which must
        // then connect and play.
        if (service != null) MediaSessionService.running[key] = service else MediaSessionService.running.remove(key)
        Playback.play(app, tracks, 0)
        waitFor { Playback.current == tracks[0] && Playback.isPlaying }
        Playback.togglePlay()
        waitFor { !Playback.isPlaying }
    }

    @Test fun playClampsTheStartIndex() {
        val tracks = localTracks(3)
        // Trace: 7 with three tracks clamps to index 2, and -1 clamps to 0. The test waits on the
        // controller's current item, because the change arrives asynchronously.
        Playback.play(app, tracks, 7)
        waitFor { Playback.controller?.currentMediaItem?.mediaId == tracks[2].id }
        assertEquals(tracks[2], Playback.current)
        Playback.play(app, tracks, -1)
        waitFor { Playback.controller?.currentMediaItem?.mediaId == tracks[0].id }
        assertEquals(tracks[0], Playback.current)
    }

    @Test fun repeatCyclesOffAllOne() {
        Playback.play(app, localTracks(1), 0)
        waitFor { Playback.controller != null }
        val order = listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE)
        // Starts from whatever mode the shared player was left in. Each cycle moves one step along
        // OFF, ALL, ONE and back: from ALL you see ONE, OFF, ALL.
        val start = order.indexOf(Playback.repeatMode)
        val seen = (1..3).map { Playback.cycleRepeat(); main.idle(); Playback.repeatMode }
        assertEquals((1..3).map { order[(start + it) % 3] }, seen)
    }

    @Test fun prefetchesTheNextStreamOncePerTrackChange() {
        // A downloaded track is not prefetched, and other tests download some.
        val remote = Innertube.searchSongs("Nova Lane Kilo Verse").filter { !Downloads.isDownloaded(it.id) }.take(2)
        // The stream of a YouTube track is resolved by a youtubei player request; the current track is local.
        val asked = "music.youtube.com/youtubei/v1/player"
        val before = WebStandIn.hits(asked)
        Playback.play(app, localTracks(1) + remote, 0)
        // Playing the local track makes exactly one request: the prefetch of remote[0].
        waitFor { Playback.isPlaying && WebStandIn.hits(asked) == before + 1 }
        // More events on the same track ask for nothing more.
        repeat(2) { Playback.togglePlay(); main.idle() }
        // Gives any stray request time to arrive before the count is checked.
        Thread.sleep(300)
        assertEquals(before + 1, WebStandIn.hits(asked))
        // The next track: the player resolves it, and the one after it is prefetched.
        Playback.next()
        // Trace: remote[0] is resolved for playing (+1) and remote[1] is prefetched (+1), which
        // makes before + 3.
        waitFor { Playback.isPlaying && Playback.current == remote[0] && WebStandIn.hits(asked) == before + 3 }
    }

    @Test fun taskRemovalStopsTheServiceOnlyWhenNothingPlays() {
        Playback.play(app, localTracks(1), 0)
        waitFor { Playback.isPlaying }
        val service = MediaSessionService.running.getValue(PlayerService::class.java.name)
        // While the player is playing, removing the task leaves the service running. After the
        // pause, removing the task again stops it.
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        Playback.togglePlay()
        main.idle()
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun rangeSourceBoundsEachOpenByTheDeclaredSize() {
        val opened = ArrayList<DataSpec>()
        // Records every DataSpec and reports the requested length as opened, so the test sees the
        // bounds RangeHttpDataSource sets.
        val upstream = object : HttpDataSource {
            override fun open(dataSpec: DataSpec): Long { opened += dataSpec; return dataSpec.length }
            override fun read(buffer: ByteArray, offset: Int, length: Int) = -1
            override val uri: Uri? = null
            override fun close() {}
        }
        val source = RangeHttpDataSource(upstream)
        val url = Uri.parse("https://rr5---sn-q4flrnle.googlevideo.com/videoplayback?id=x&clen=5000000&dur=1.0")
        // Trace: clen 5,000,000 minus position 1,000,000 gives a length of 4,000,000. At position
        // 5,000,000, and for a URL with no clen, the length stays -1 (unset).
        assertEquals(4_000_000L, source.open(DataSpec(url, position = 1_000_000)))
        source.open(DataSpec(url, position = 5_000_000))
        source.open(DataSpec(Uri.parse("https://cf-media.sndcdn.com/1/x.mp3"), position = 10))
        assertEquals(listOf(4_000_000L, -1L, -1L), opened.map { it.length })
    }

    @Test fun mediaSourceFactoryRoutesByScheme() {
        // The upstream throws if it is ever opened, so only the type of media source chosen is
        // checked and nothing loads.
        val factory = LinerMediaSourceFactory(DataSource.Factory { error("not opened here") })
        fun item(uri: String) = MediaItem.Builder().setMediaId(uri).setUri(Uri.parse(uri)).build()
        assertTrue(factory.createMediaSource(item("scaudio:///track/sc:1001.m3u8")) is HlsMediaSource)
        for (uri in listOf("ytaudio:///video/abc", "https://cf-media.sndcdn.com/1/x.mp3", "file:///tmp/a.mp3")) {
            assertTrue(uri, factory.createMediaSource(item(uri)) is ProgressiveMediaSource)
        }
    }

    /** A device whose equalizer has three bands from -12 to +12 dB. */
    @Implements(Equalizer::class)
    class ThreeBandEqualizer : ShadowEqualizer() {
        /**
         * Answers parameter 0 with a band count of 3 and parameter 1 with a level range of -1200
         * to 1200. Other parameters go to the stock shadow. `duplicate()` lets the byte order be
         * set without changing the caller's buffer.
         */
        override fun getDefaultParameter(parameter: ByteBuffer): Optional<ByteBuffer> {
            fun shorts(vararg v: Short) = ByteBuffer.allocate(2 * v.size).order(ByteOrder.nativeOrder())
                .apply { v.forEach { putShort(it) }; rewind() }
            return when (parameter.duplicate().order(ByteOrder.nativeOrder()).getInt(0)) {
                0 -> Optional.of(shorts(3))
                1 -> Optional.of(shorts(-1200, 1200))
                else -> super.getDefaultParameter(parameter)
            }
        }
    }

    /**
     * The shadow applies to this test only.
     */
    @Test @Config(shadows = [ThreeBandEqualizer::class])
    fun eqResamplesPresetsClampsAndPersists() {
        // After attaching, Eq reports itself available with three bands, matching the shadow.
        Eq.attach(app, 4242)
        assertTrue(Eq.available)
        assertEquals(3, Eq.bands.size)
        // Eq keeps the first context it was given (an earlier test's, when the sandbox is shared).
        val eqContext = Eq.javaClass.getDeclaredField("appContext").apply { isAccessible = true }.get(Eq) as Context
        val prefs = eqContext.getSharedPreferences("liner_eq", Context.MODE_PRIVATE)

        val rock = EqGroup.Genres.presets.first { it.label == "Rock" }
        Eq.applyPreset(rock)
        // Five points onto three bands: the first, the middle and the last.
        assertEquals(listOf(rock.gains[0], rock.gains[2], rock.gains[4]).map { it.toFloat() }, Eq.levels)
        assertEquals(EqGroup.Genres, Eq.group)
        // The stored preset id is "<group>:<label>".
        assertEquals("genres:Rock", prefs.getString("presetId", null))

        // 40 is clamped to the top of the range, 12 dB. Band 5 does not exist, so nothing changes
        // and there are still three levels. Moving a band clears the preset id in memory and in
        // the preferences.
        Eq.setLevel(1, 40f)
        Eq.setLevel(5, 3f)
        assertEquals(12f, Eq.level(1))
        assertEquals(3, Eq.levels.size)
        assertNull(Eq.presetId)
        assertEquals(12f, prefs.getFloat("band1", 0f))
        assertNull(prefs.getString("presetId", null))

        // A preset of Mine leaves the visible group as it was.
        Eq.applyPreset(EqGroup.Mine.presets.first())
        assertEquals(EqGroup.Genres, Eq.group)
        assertEquals("mine:${EqGroup.Mine.presets.first().label}", prefs.getString("presetId", null))
        // After release the effect is gone, but the stored settings are still kept up to date.
        Eq.release()
        // With no effect a moved band is still stored, and the preset is cleared.
        Eq.setLevel(0, -2f)
        assertEquals(-2f, prefs.getFloat("band0", 0f))
        assertNull(prefs.getString("presetId", null))
    }
}
