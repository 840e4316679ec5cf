package com.dalnero.mobile.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.playback.Playback
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Settings as a new process finds it: App's next start reads it again from the app's preferences. */
internal fun reloadSettings() = Settings::class.java.getDeclaredField("prefs").run { isAccessible = true; set(Settings, null) }

/** Every node showing [text] (as text or description), in drawing order: overlays come last. */
internal fun AppScene.all(text: String): List<SemanticsNode> = nodes().filter { n ->
    text in n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } ||
        text in n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()
}

/** Past onboarding: searches [query] in [source] on the Search tab and plays the result [title]. */
internal fun AppScene.playFromSearch(query: String, title: String, source: String = "YouTube") {
    click("Search")
    click(source)
    type(query, into = "Songs, artists, albums")
    ime(into = query)
    check(waitFor { has(title) }) { "no \"$title\" for \"$query\": ${texts()}" }
    click(title)
    check(waitFor { Playback.current?.title == title }) { "\"$title\" did not start: ${Playback.errorMessage}" }
}

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var scene: AppScene? = null
    private val taste = Settings.taste

    @After fun close() {
        scene?.close()
        // Settings is one object for the whole run: leave it past onboarding with the taste it had.
        Settings.finishOnboarding(); Settings.saveTaste(taste)
    }

    private fun launch() = AppScene.launch().also { scene = it }

    /** A new install: no stored settings, read afresh when the app starts. */
    private fun firstLaunch(): AppScene {
        app.getSharedPreferences("liner_settings", Context.MODE_PRIVATE).edit().clear().commit()
        reloadSettings()
        return launch()
    }

    private fun AppScene.onHome() = !has("What do you listen to?") && has("Home") && has("Settings")

    @Test fun firstLaunchShowsOnboardingWhereStylesToggleUpToEightAndStartKeepsThem() {
        val s = firstLaunch()
        assertTrue(s.texts().toString(), s.has("What do you listen to?") && s.has("Genres") && s.has("Rap subgenres"))
        assertFalse(Settings.onboarded)
        assertTrue(s.has("Up to 8 genres. 0 selected"))

        val picks = listOf("Rap", "Trap", "Drill", "Hip-Hop", "R&B", "Pop", "Rock", "Boom Bap")
        picks.forEach { s.click(it) }
        assertEquals(listOf("rap", "trap", "drill", "hiphop", "rnb", "pop", "rock", "boom-bap"), Settings.taste)
        // A ninth is refused; a second tap takes one off, and then another fits.
        s.click("Jazz")
        assertTrue(s.has("Up to 8 genres. 8 selected") && "jazz" !in Settings.taste)
        s.click("Drill")
        s.click("Jazz")
        assertEquals("jazz", Settings.taste.last())
        assertEquals(8, Settings.taste.size)
        val chosen = Settings.taste

        s.click("Start listening")
        assertTrue(s.texts().toString(), s.onHome())
        assertTrue(Settings.onboarded)
        s.close(); scene = null

        // A new process reads what was kept and goes straight to Home.
        reloadSettings()
        val again = launch()
        assertTrue(again.onHome())
        assertEquals(chosen, Settings.taste)
    }

    @Test fun skipLandsOnHomeAndHomesTasteActionReopensOnboarding() {
        val s = firstLaunch()
        s.click("Skip for now")
        assertTrue(s.texts().toString(), s.onHome())
        assertTrue(Settings.onboarded && Settings.taste.isEmpty())

        s.click("Music taste")
        assertTrue(s.has("What do you listen to?") && !s.has("Settings"))
        s.click("Classical")
        s.click("Start listening")
        assertTrue(s.onHome())
        assertEquals(listOf("classical"), Settings.taste)
    }

    @Test fun bottomBarSwitchesBetweenTheFourTabsInOrder() {
        Settings.init(app); Settings.finishOnboarding()
        val s = launch()
        s.click("Search")
        assertTrue(s.has("Songs, artists, albums"))
        s.click("Library")
        assertTrue(s.has("Search library"))
        s.click("Settings")
        assertTrue(s.has("Appearance") && !s.has("Search library"))
        s.click("Home")
        assertTrue(s.has("Music taste") && !s.has("Appearance"))
        // The bar keeps the app's order.
        val x = listOf("Home", "Search", "Library", "Settings").map { s.all(it).maxBy { n -> n.boundsInRoot.top }.boundsInRoot.center.x }
        assertEquals(x.sorted(), x)
    }

    @Test fun miniPlayerShowsWhatPlaysControlsItAndOpensThePlayer() {
        Settings.init(app); Settings.finishOnboarding()
        val s = launch()
        s.playFromSearch("highway", "Highway Ghosts")
        // The mini player: below the result row, above the bar.
        val (row, mini) = s.all("Highway Ghosts").sortedBy { it.boundsInRoot.top }
        assertTrue(row.boundsInRoot.bottom <= mini.boundsInRoot.top)
        assertTrue(mini.boundsInRoot.bottom <= s.all("Home").maxOf { it.boundsInRoot.top })
        assertEquals(2, s.all("The Granite Kings").size)

        assertTrue(s.waitFor { Playback.isPlaying })
        s.clickDesc("Play or pause")
        assertTrue(s.waitFor { !Playback.isPlaying })
        s.clickDesc("Play or pause")
        assertTrue(s.waitFor { Playback.isPlaying })

        s.click(mini)
        assertTrue(s.waitFor { s.has("PLAYING FROM YOUTUBE MUSIC") || s.has("PLAYING OFFLINE") })
        s.clickDesc("Close")
        assertTrue(s.waitFor { !s.has("LYRICS") })
        Playback.togglePlay()
    }
}
