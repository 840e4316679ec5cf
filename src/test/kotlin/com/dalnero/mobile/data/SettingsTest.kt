/*
 * Checks that Settings cleans up what it is given before storing it, and that every change reaches
 * the SharedPreferences it holds. The test reads that store through Settings' private `prefs`
 * field. Settings is set up before each test. The values found at the start are written back
 * afterwards, so the other test classes see Settings as it was.
 */
package com.dalnero.mobile.data

import android.content.SharedPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    // Settings reads its preferences once per JVM; what it writes lands in that same store.
    private val prefs get() = Settings::class.java.getDeclaredField("prefs")
        .apply { isAccessible = true }.get(Settings) as SharedPreferences

    /**
     * JUnit builds a new instance for each test, so this snapshot is taken before that test
     * changes anything; the indices used by restore follow this order.
     */
    private val before = listOf(Settings.taste, Settings.accentIndex, Settings.themeMode, Settings.language)

    @Before fun init() = Settings.init(RuntimeEnvironment.getApplication())

    // Settings is one object for the whole run: later tests find it as it was.
    @Suppress("UNCHECKED_CAST")
    @After fun restore() {
        Settings.saveTaste(before[0] as List<String>); Settings.setAccent(before[1] as Int)
        Settings.setTheme(before[2] as String); Settings.setLang(before[3] as String)
    }

    /**
     * Trace: " rap " is trimmed, "" is dropped and the second "rap" is a duplicate, which leaves
     * rap, pop, rock. Toggling pop removes it. Toggling jazz appends it at the end, and the store
     * keeps the list comma-joined.
     */
    @Test fun tasteIsTrimmedDistinctCappedAtEightAndToggles() {
        Settings.saveTaste(listOf(" rap ", "pop", "", "rap", "rock"))
        assertEquals(listOf("rap", "pop", "rock"), Settings.taste)
        Settings.toggleTaste("pop")
        assertEquals(listOf("rap", "rock"), Settings.taste)
        Settings.toggleTaste("jazz")
        assertEquals("rap,rock,jazz", prefs.getString("taste", null))
        Settings.saveTaste((1..8).map { "g$it" })
        // A ninth style is dropped.
        Settings.toggleTaste("extra")
        assertEquals((1..8).map { "g$it" }, Settings.taste)
    }

    /**
     * 99 is clamped to the last palette index and -4 to 0. Each clamped value is what gets stored,
     * and theme and language are kept as the strings "light" and "fr".
     */
    @Test fun accentIsClampedToThePaletteAndPersisted() {
        Settings.setAccent(99)
        assertEquals(Settings.accents.lastIndex, Settings.accentIndex)
        assertEquals(Settings.accents.lastIndex, prefs.getInt("accent", -1))
        assertEquals("#FF3B30", Settings.accentHex())
        Settings.setAccent(-4)
        assertEquals(0, prefs.getInt("accent", -1))
        Settings.setAccent(3)
        assertEquals("#7CC4FF", Settings.accentHex())
        Settings.setTheme(Settings.THEME_LIGHT); Settings.setLang(Settings.LANG_FR)
        assertEquals("light" to "fr", prefs.getString("theme", null) to prefs.getString("language", null))
    }
}
