package com.dalnero.mobile.ui

import android.app.Application
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.data.Store
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.playback.Playback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NowPlayingTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var scene: AppScene? = null
    private val album = listOf("Glass Hearts", "Summer Static", "Paper Planets")

    @After fun close() {
        scene?.close()
        if (Playback.isPlaying) Playback.togglePlay()
    }

    private fun launch(): AppScene {
        Settings.init(app); Settings.finishOnboarding()
        return AppScene.launch(height = 2000).also { scene = it }
    }

    /** Nova Lane's album from Search, from its first song, none of it kept offline; the player opened from the mini player. */
    private fun openPlayer(): AppScene {
        Downloads.init(app)
        Downloads.items.filter { it.artist == "Nova Lane" }.forEach { Downloads.remove(app, it) }
        val s = launch()
        s.playFromSearch("nova lane", "Glass Hearts")
        s.click(s.all("Glass Hearts").maxBy { it.boundsInRoot.top })
        check(s.waitFor { s.has("LYRICS") }) { s.texts().toString() }
        return s
    }

    /** The player sheet: the last scrolling column, drawn over the tabs that stay composed beneath it. */
    private fun AppScene.sheet(): SemanticsNode = nodes().last { it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null }

    private fun AppScene.sheetTexts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) { out += n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }; n.children.forEach(::walk) }
        walk(sheet())
        return out
    }

    private fun AppScene.upNext() = sheetTexts().let { it.drop(it.indexOf("UP NEXT") + 1) }.filter { it in album }

    /** The control described as [desc] on the sheet (the last one drawn). */
    private fun AppScene.tap(desc: String) = click(all(desc).last())

    /** Drags the seek bar to [ms] and lets go. */
    private fun AppScene.seek(ms: Long) {
        val bar = nodes().last { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        bar.config[SemanticsActions.SetProgress].action!!.invoke(ms.toFloat())
        idle()
    }

    @Test fun showsTheTrackItsSourceAndLyricsThatFollowThePosition() {
        val s = openPlayer()
        val texts = s.sheetTexts()
        assertTrue(texts.toString(), "Glass Hearts" in texts && "Nova Lane • Neon Tide" in texts && "PLAYING FROM YOUTUBE MUSIC" in texts)
        assertTrue(s.waitFor { "Hold on, hold on" in s.sheetTexts() })

        // Before the first line nothing is current; past it the first line is.
        s.seek(0)
        assertTrue(s.waitFor { "…" in s.sheetTexts() })
        s.idle(3_000)
        assertTrue(s.waitFor { "…" !in s.sheetTexts() })
        assertTrue("Hold on, hold on" in s.sheetTexts())

        // A seek lands there, and the lyric window moves with it.
        s.seek(41_000)
        assertTrue(s.waitFor { Playback.positionMs in 41_000..45_000 })
        assertTrue(s.waitFor { "Hold on, hold on" !in s.sheetTexts() })
        assertTrue("We were paper and light" in s.sheetTexts())
    }

    @Test fun controlsMoveThroughTheQueueToggleModesLikeAndKeepTheTrack() {
        val s = openPlayer()
        assertEquals(listOf("Summer Static", "Paper Planets"), s.upNext())

        s.tap("Next")
        assertTrue(s.waitFor { Playback.current?.title == "Summer Static" && "Summer Static" in s.sheetTexts() })
        assertEquals(listOf("Paper Planets"), s.upNext())
        s.tap("Previous")
        assertTrue(s.waitFor { Playback.current?.title == "Glass Hearts" })
        // Up next: a tap jumps there; the last song has nothing after it.
        s.click(s.all("Paper Planets").last())
        assertTrue(s.waitFor { Playback.current?.title == "Paper Planets" })
        assertFalse(s.waitFor(1_000) { "UP NEXT" in s.sheetTexts() })

        // Shuffle flips and flips back; repeat goes round off, all, one.
        val shuffled = Playback.shuffle
        s.tap("Shuffle")
        assertTrue(s.waitFor { Playback.shuffle != shuffled })
        s.tap("Shuffle")
        assertTrue(s.waitFor { Playback.shuffle == shuffled })
        val modes = listOf(Player.REPEAT_MODE_OFF, Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE)
        val at = modes.indexOf(Playback.repeatMode)
        for (step in 1..3) {
            s.tap("Repeat")
            assertTrue(s.waitFor { Playback.repeatMode == modes[(at + step) % 3] })
        }

        // Like toggles the song in Liked.
        val track = Playback.current!!
        val store = Store(s.activity)
        val liked = store.isLiked(track.id)
        s.tap("Like")
        assertEquals(!liked, store.isLiked(track.id))
        s.tap("Like")
        assertEquals(liked, store.isLiked(track.id))

        // Download keeps it, and the label turns to offline.
        s.tap("Download")
        assertTrue(s.waitFor { Downloads.isDownloaded(track.id) })
        assertTrue(s.waitFor { "PLAYING OFFLINE" in s.sheetTexts() })
    }

    @Test fun aStreamThatFailsShowsTheError() {
        val s = launch()
        Playback.play(app, listOf(Track("zzNoSuchId7", "Nowhere Song", "Nobody", "", 100, null)), 0)
        assertTrue(s.waitFor(30_000) { Playback.errorMessage != null && s.has("Nowhere Song") })
        s.click(s.all("Nowhere Song").maxBy { it.boundsInRoot.top })
        assertTrue(s.waitFor { "Could not play this track" in s.sheetTexts() })
        assertTrue("No synced lyrics for this track." in s.sheetTexts())
    }
}
