package com.dalnero.mobile.ui

import android.app.Application
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.GenreMixes
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.data.Store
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
class HomeTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var scene: AppScene? = null
    private val taste = Settings.taste

    @After fun close() {
        scene?.close()
        Settings.finishOnboarding(); Settings.saveTaste(taste)
    }

    /** Home, past onboarding, following [keys], once their mixes are built. */
    private fun homeFollowing(vararg keys: String): AppScene {
        Settings.init(app); Settings.saveTaste(keys.toList()); Settings.finishOnboarding()
        val s = AppScene.launch().also { scene = it }
        check(s.waitFor { GenreMixes.mixes.map { it.genre.key } == keys.toList() && s.has("MIX ${keys.size}") }) {
            "mixes not built: ${GenreMixes.mixes.map { it.genre.key }} ${GenreMixes.error} ${s.texts()}"
        }
        return s
    }

    private fun AppScene.playMix(n: Int) {
        click("MIX $n")
        val first = GenreMixes.mixes[n - 1].tracks.first()
        check(waitFor { Playback.current?.id == first.id }) { "mix $n did not start: ${Playback.errorMessage}" }
    }

    @Test fun twoFollowedStylesShowAMixEachAndTappingOnePlaysItsTracks() {
        val s = homeFollowing("pop", "rock")
        assertTrue(s.has("For your taste") && s.has("Your mixes"))
        // One card per style, in follow order, named by the style and its artists from the catalogue.
        assertTrue(s.texts().toString(), s.has("Pop") && s.has("Rock") && !s.has("MIX 3"))
        assertTrue(s.has("Nova Lane") && s.has("The Granite Kings"))

        s.playMix(2)
        val rock = GenreMixes.mixes[1].tracks
        assertEquals(rock.map { it.id }, Playback.queue.map { it.id })
        assertEquals(listOf("The Granite Kings"), Playback.queue.map { it.artist }.distinct())
    }

    @Test fun playsFillRecentAndChartsWithCountsLikingFlipsTheHeartAndEditReopensOnboarding() {
        // Downloads outlive a test; saved albums are built from them too.
        Downloads.init(app); Downloads.items.toList().forEach { Downloads.remove(app, it) }
        val s = homeFollowing("pop", "rock")
        assertTrue(s.has("Nothing played yet."))
        val store = Store(s.activity)
        val glass = GenreMixes.mixes[0].tracks.first()
        val ghosts = GenreMixes.mixes[1].tracks.first()

        // Playback outlives a test, so plays are counted from the first one here.
        s.playMix(1)
        assertTrue(s.waitFor { store.playCounts().containsKey(glass.id) })
        val before = store.playCounts()
        s.playMix(2)
        s.playMix(1)
        // Each change of track counts a play; Charts badges the count; recent lists both, newest first.
        val glassCount = before.getValue(glass.id) + 1
        assertTrue(s.waitFor { store.playCounts()[glass.id] == glassCount })
        assertEquals((before[ghosts.id] ?: 0) + 1, store.playCounts()[ghosts.id])
        assertTrue(s.texts().toString(), s.waitFor { s.has("Charts") && s.has("#$glassCount") })
        assertFalse(s.has("Nothing played yet."))
        assertEquals(listOf(glass.id, ghosts.id), store.recent().map { it.id })

        // The header shuffles every known track: as many as it counts, the played ones among them.
        val shuffle = checkNotNull(s.nodeContaining(" tracks · shuffle"))
        val known = s.texts().first { it.endsWith(" tracks · shuffle") }.substringBefore(' ').toInt()
        s.click(shuffle)
        assertTrue(s.waitFor { Playback.queue.size == known && Playback.queue.map { it.id }.containsAll(listOf(glass.id, ghosts.id)) })

        // Liking from the recent list: the newest row's heart fills and its album is saved.
        val newest = store.recent().first()
        assertFalse(s.has("♥") || s.has(newest.album))
        s.click(s.all("♡").first())
        assertTrue(s.waitFor { s.has("♥") })
        assertEquals(listOf(newest.id), store.liked().map { it.id })
        assertTrue(s.texts().toString(), s.has("Saved albums") && s.has(newest.album))
        s.click("♥")
        assertTrue(s.waitFor { !s.has("♥") } && store.liked().isEmpty())

        // The taste header's action reopens onboarding.
        s.click("Music taste")
        assertTrue(s.waitFor { s.has("What do you listen to?") })
    }
}
