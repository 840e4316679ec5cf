/*
 * Drives the Settings tab and checks three things. Language, theme and accent take effect at once
 * and are still there after a simulated restart. The equalizer's switch, preset tabs, bands and
 * reset behave as expected on a shadowed three-band device. Clearing downloads asks first, then
 * empties the list and deletes the files. Settings is one object shared across the run, so each
 * instance snapshots its language, theme, accent and taste when JUnit builds it, and close()
 * writes them back. reloadSettings drops Settings' stored preferences so that the next init or
 * launch reads them afresh. The helpers find controls by semantics: a clickable ancestor, slider
 * nodes and the first toggleable node.
 */
package com.dalnero.mobile.ui

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.playback.Eq
import com.dalnero.mobile.playback.EqGroup
import com.dalnero.mobile.playback.PlaybackTest
import com.dalnero.mobile.ui.theme.Accent
import com.dalnero.mobile.ui.theme.TextPrimary
import com.dalnero.mobile.ui.theme.colorFromHex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private var scene: AppScene? = null
    /**
     * Read when JUnit builds the instance, once per test method, so the values are captured before
     * the test changes them.
     */
    private val before = Triple(Settings.language, Settings.themeMode, Settings.accentIndex)
    private val taste = Settings.taste

    @After fun close() {
        scene?.close()
        // Settings is one object for the whole run: later tests find it as it was.
        Settings.setLang(before.first); Settings.setTheme(before.second); Settings.setAccent(before.third)
        // Restores taste, which onboarding in other tests also writes.
        Settings.saveTaste(taste)
    }

    /** The app past onboarding, on the Settings tab, its settings kept in this test's app. */
    private fun openSettings(): AppScene {
        // Drops the cached preferences, then rebinds to this test's app, so no earlier test's
        // stored state leaks in before onboarding is marked done.
        reloadSettings(); Settings.init(app); Settings.finishOnboarding()
        return AppScene.launch(height = 2400).also { scene = it; it.click("Settings") }
    }

    private fun AppScene.press(text: String) {
        var n = node(text)
        // Climbs from the text node to the nearest ancestor with a click action. If the text is
        // missing or no ancestor is clickable, `!!` throws.
        while (n!!.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        // Invokes the semantics action directly instead of a pointer tap.
        n.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /**
     * Slider nodes in drawing order, so index 1 is the second band.
     */
    private fun AppScene.bands() = nodes().filter { it.config.getOrNull(SemanticsActions.SetProgress) != null }

    /**
     * The first toggleable node on screen, which the equalizer test uses as the enable switch.
     */
    private fun AppScene.switch() = nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }

    @Test fun languageThemeAndAccentApplyAtOnceAndSurviveARestart() {
        val s = openSettings()
        s.click("Français")
        // All four tab labels must switch to French immediately, without a restart.
        assertTrue(s.texts().toString(), listOf("Accueil", "Rechercher", "Bibliothèque", "Réglages").all(s::has))
        assertFalse(s.has("Library"))

        // Arabic lays the bar out right to left: Home is rightmost.
        s.click("العربية")
        // maxBy on top picks the lowest occurrence, the bottom bar's label, over any other match
        // of the same text.
        val home = s.all("الرئيسية").maxBy { it.boundsInRoot.top }.boundsInRoot.center.x
        val settings = s.all("الإعدادات").maxBy { it.boundsInRoot.top }.boundsInRoot.center.x
        // With the right-to-left layout, Home sits further right than Settings.
        assertTrue(home > settings)
        s.click("English")
        assertTrue(s.has("Library"))

        s.click("Light")
        // TextPrimary is read right after the click, so the theme applies at once.
        assertEquals(Color(0xFF101010), TextPrimary)
        s.click("Dark")
        assertEquals(Color.White, TextPrimary)
        // Accent swatches are labelled by their hex string. Index 3 is what the restart check
        // expects back.
        val hex = Settings.accents[3]
        s.clickDesc(hex)
        assertEquals(colorFromHex(hex), Accent)

        s.click("Light")
        s.click("Français")
        s.close(); scene = null
        // Forces the next launch to read language, theme and accent back from the stored
        // preferences, as a new process would.
        reloadSettings()
        val again = AppScene.launch().also { scene = it }
        // French, light and accent 3 must all come back from storage.
        assertEquals(Triple(Settings.LANG_FR, Settings.THEME_LIGHT, 3), Triple(Settings.language, Settings.themeMode, Settings.accentIndex))
        assertTrue(again.has("Réglages") && TextPrimary == Color(0xFF101010))
    }

    // On a device whose equalizer has three bands from -12 to +12 dB.
    @Test @Config(shadows = [PlaybackTest.ThreeBandEqualizer::class])
    fun equalizerSwitchPresetsBandsAndReset() {
        // Detaches any session from earlier tests, so the hint shows.
        Eq.release()
        val s = openSettings()
        // The hint shows while no player session carries the effect.
        val hint = "Play something first - the equalizer attaches to the player's audio session."
        assertTrue(s.has(hint))
        // Attaching to a session makes the bands appear. Their count, 3, comes from the shadowed
        // equalizer.
        Eq.attach(app, 7001)
        s.idle()
        assertFalse(s.has(hint))
        assertEquals(3, s.bands().size)
        val on = Eq.enabled
        // Flips the switch relative to its starting state, whatever that was.
        s.click(s.switch())
        assertEquals(!on, Eq.enabled)

        // The tabs switch the group; a preset shapes every band from its curve.
        s.click("Accents")
        assertEquals(EqGroup.Accents, Eq.group)
        s.click("Genres")
        s.click("Rock")
        val rock = EqGroup.Genres.presets.first { it.label == "Rock" }
        // The preset id is the lowercase group name and the label, joined by a colon.
        assertEquals("genres:Rock", Eq.presetId)
        assertEquals(EqGroup.Genres, Eq.group)
        assertEquals(3, Eq.levels.size)
        // Only the first and last bands are compared against the preset's gains, as floats.
        assertEquals(rock.gains.first().toFloat(), Eq.levels.first())
        assertEquals(rock.gains.last().toFloat(), Eq.levels.last())
        assertTrue(s.has("Rock") && !s.has("Custom"))

        // Moving a band drops the preset; reset flattens them all.
        val band = s.bands()[1]
        // Sets the second band to -3 directly through its slider action.
        band.config[SemanticsActions.SetProgress].action!!.invoke(-3f)
        s.idle()
        assertNull(Eq.presetId)
        assertEquals(-3f, Eq.level(1))
        assertTrue(s.has("Custom"))
        s.click("Reset bands")
        // Reset brings every band to 0, not back to the preset's curve.
        assertTrue(Eq.levels.all { it == 0f })
        s.click(s.switch())
        // Switching again restores the starting enabled state.
        assertEquals(on, Eq.enabled)
    }

    @Test fun clearingDownloadsAsksFirstThenEmptiesTheCachedShelfAndDeletesTheFiles() {
        val track = Track("kvBlockLt04", "Block Letters", "Kilo Verse", "Concrete Psalms", 197, null)
        val s = openSettings()
        // Downloaded after opening Settings, so the storage line has to update while shown.
        Downloads.download(app, track)
        assertTrue(s.waitFor { Downloads.isDownloaded(track.id) })
        val file = Downloads.fileFor(track.id)!!
        // The storage line starts with the song count for the whole Downloads list, followed by "
        // · ".
        assertTrue(s.waitFor { s.nodeContaining(songCount(Downloads.items.size) + " · ") != null })

        s.click("Clear downloads")
        assertTrue(s.has("Delete every downloaded track? This cannot be undone."))
        s.click("Cancel")
        // Cancel leaves both the dialog closed and the copy kept.
        assertTrue(!s.has("Delete every downloaded track? This cannot be undone.") && Downloads.isDownloaded(track.id))

        // Right after a dialog closes the scene drops pointer clicks: these taps go through the click action.
        s.press("Clear downloads")
        s.click("Delete")
        // Delete empties the list and removes the file from disk.
        assertTrue(Downloads.items.isEmpty() && !file.exists())
        // The storage line drops to zero songs.
        assertTrue(s.nodeContaining("0 songs · ") != null)
        s.press("Library")
        s.press("Cached")
        // The Cached shelf then shows its empty-state message.
        assertTrue(s.has("Nothing offline yet. Tap the arrow on a row, or install your liked songs."))
    }
}
