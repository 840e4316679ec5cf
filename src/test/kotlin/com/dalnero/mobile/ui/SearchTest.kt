/*
 * Drives the Search tab through an app scene and checks what a search lists and what a tap does
 * with it. Each test goes past onboarding, launches, and opens Search. The search helper types
 * into the field, found by the text it currently shows, then presses the keyboard's search key.
 * Assertions read Playback's current track and queue to confirm that a tap plays with the result
 * list as the queue and that the source chips narrow both. They also check the blank and no-match
 * messages, the per-row download and its failure, and the link import dialog with its Add step.
 */
package com.dalnero.mobile.ui

import android.app.Application
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Downloads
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
class SearchTest {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Null until a test launches. close() shuts the open scene after each test.
     */
    private var scene: AppScene? = null

    @After fun close() { scene?.close() }

    private fun searchTab(): AppScene {
        // Past onboarding; init first, or App's first init reads the stored state over it.
        Settings.init(app); Settings.finishOnboarding()
        // The scene is stored before clicking the tab, so @After still closes it if the click
        // throws.
        return AppScene.launch().also { scene = it; it.click("Search") }
    }

    /** Types [query] over what the field shows ([shown]) and presses the keyboard's search key. */
    private fun AppScene.search(query: String, shown: String = "Songs, artists, albums") {
        // The field is located by its visible text: the placeholder while empty, otherwise the
        // last query typed. Callers pass that as shown.
        type(query, into = shown)
        // After typing, the field shows the query, so the keyboard action is sent to the node
        // found by it.
        ime(into = query)
    }

    @Test fun searchListsBothSourcesInterleavedAndATapPlaysWithTheResultsAsQueue() {
        val s = searchTab()
        s.search("nova lane")
        // "Paper Planets" showing is the sign that results arrived. The full text list goes in the
        // failure message.
        assertTrue(s.texts().toString(), s.waitFor { s.has("Paper Planets") })

        s.click("Glass Hearts")
        assertTrue(s.waitFor { Playback.current?.title == "Glass Hearts" })
        val queue = Playback.queue
        // YouTube Music first, then SoundCloud, alternating; the whole list is the queue.
        assertEquals(listOf("yt", "sc", "yt", "sc"), queue.take(4).map { it.source })
        // The same title comes from both sources in turn, so titles pair up while sources
        // alternate.
        assertEquals(listOf("Glass Hearts", "Glass Hearts", "Summer Static", "Summer Static"), queue.take(4).map { it.title })
        assertTrue("Paper Planets" in queue.map { it.title })
        // The tapped result is the head of the queue, so the queue is the result list starting at
        // that row.
        assertEquals(queue.first().id, Playback.current?.id)
        // Titles repeat across sources, but no id appears twice in the queue.
        assertEquals(queue.size, queue.map { it.id }.distinct().size)
    }

    @Test fun aSourceChipRerunsTheSearchOnThatSourceAlone() {
        val s = searchTab()
        s.search("nova lane")
        assertTrue(s.waitFor { s.has("Paper Planets") })

        // Paper Planets is only on YouTube Music.
        s.click("SoundCloud")
        // Every row ends in its download control, so one showing means the new results are in.
        assertTrue(s.texts().toString(), s.waitFor { !s.has("Paper Planets") && (s.has("Download") || s.has("Downloaded")) })
        s.click("Summer Static")
        assertTrue(s.waitFor { Playback.current?.title == "Summer Static" })
        // After the chip, every queued track comes from that one source.
        assertTrue(Playback.queue.all { it.isSoundCloud })

        s.click("YouTube")
        assertTrue(s.waitFor { s.has("Paper Planets") })
        s.click("Paper Planets")
        assertTrue(s.waitFor { Playback.current?.title == "Paper Planets" })
        // Back on the other chip, the queue again holds a single source.
        assertEquals(listOf("yt"), Playback.queue.map { it.source }.distinct())
    }

    @Test fun blankQueryDoesNothingAndNoMatchSaysSo() {
        val s = searchTab()
        // Whitespace alone counts as blank: the empty-state prompt stays and no search runs.
        s.search("   ")
        assertTrue(s.has("Search YouTube Music and SoundCloud"))

        // The field still shows the blanks typed before, so that is the text it is found by.
        s.search("zzqx", shown = "   ")
        assertTrue(s.texts().toString(), s.waitFor { s.has("No songs found for \"zzqx\"") })
    }

    @Test fun theRowArrowKeepsTheTrackOfflineAndShowsAFailure() {
        Downloads.init(app)
        // Removes any earlier kept copy, so the row offers Download rather than showing
        // Downloaded.
        Downloads.items.filter { it.title == "Block Letters" }.forEach { Downloads.remove(app, it) }
        val s = searchTab()
        // The source chip is set before searching, so the results and the kept copy come from that
        // source only.
        s.click("YouTube")
        s.search("kilo verse")
        assertTrue(s.waitFor { s.has("Block Letters") })

        s.clickDesc("Download")
        // The kept item must match by title and must not be from the other source.
        assertTrue(s.waitFor { Downloads.items.any { it.title == "Block Letters" && !it.isSoundCloud } })
        val kept = Downloads.items.first { it.title == "Block Letters" }
        assertTrue(Downloads.isDownloaded(kept.id))
        assertTrue(s.waitFor { s.has("Downloaded") })

        // A SoundCloud track whose only stream is encrypted can't be kept: the row shows why.
        s.click("SoundCloud")
        // The field still shows the previous query.
        s.search("vault tape", shown = "kilo verse")
        assertTrue(s.texts().toString(), s.waitFor { s.has("Vault Tape") })
        s.clickDesc("Download")
        assertTrue(s.waitFor { s.has("Download failed") })
        // A failed download leaves no record behind.
        assertFalse(Downloads.items.any { it.title == "Vault Tape" })
    }

    @Test fun anAlbumLinkImportsAndAddPutsItInLikedAnUnreadableLinkSaysSo() {
        val s = searchTab()
        s.click("▶ Paste a link")
        // The empty field is found by its placeholder text.
        s.type("https://open.spotify.com/album/5NeonTideAlbumNovaLane", into = "open.spotify.com/…")
        s.click("Import")
        // Allows a longer wait than the default for the import to finish.
        assertTrue(s.texts().toString(), s.waitFor(60_000) { s.has("Add to your likes?") })
        assertTrue(s.has("Imported 3 tracks from Spotify"))
        assertTrue(s.has("Glass Hearts") && s.has("Summer Static") && s.has("Paper Planets"))

        s.click("Add")
        // Sorted, so only the set of liked titles is checked, not their order.
        assertEquals(
            listOf("Glass Hearts", "Paper Planets", "Summer Static"),
            Store(s.activity).liked().map { it.title }.sorted(),
        )
        assertFalse(s.has("Add to your likes?"))

        // The scene drops the first tap after a dialog closes (a harness matter): spend it on the title.
        s.click("Sonara")
        s.click("▶ Paste a link")
        // The field still shows the previous link, so it is found by that text.
        s.type("https://open.spotify.com/album/0NoSuchAlbum", into = "https://open.spotify.com/album/5NeonTideAlbumNovaLane")
        s.click("Import")
        assertTrue(s.texts().toString(), s.waitFor { s.has("Could not read that Spotify link") })
    }
}
