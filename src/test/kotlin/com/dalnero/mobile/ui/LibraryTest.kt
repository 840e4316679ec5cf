/*
 * Drives the Library tab of the whole app inside Robolectric and checks its three shelves: liked,
 * cached and on-device. Each test first sets up state outside the UI: Settings past onboarding,
 * liked tracks through Store, kept copies through Downloads and audio files through
 * MediaStoreProvider. Only then does openLibrary launch the scene, so the tab's first screen
 * already reflects that state. The helper extensions find nodes by text, by content description
 * and by vertical position. answerPermission plays the system's part in a runtime permission
 * request. The scene field holds the open scene so that close() can shut it after each test.
 */
package com.dalnero.mobile.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.dalnero.mobile.AppScene
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.LocalAudio
import com.dalnero.mobile.data.Settings
import com.dalnero.mobile.data.Store
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.host.MediaStoreProvider
import com.dalnero.mobile.playback.Playback
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    /**
     * Gives each test its own folder for the device-shelf audio files, deleted after the test.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Null until a test launches a scene. close() then shuts whichever one is open, even if an
     * assertion failed first.
     */
    private var scene: AppScene? = null

    @After fun close() { scene?.close() }

    /**
     * The fifth argument is always 200 and the last is always null, so tracks built here differ
     * only in id, title, artist and album, the fields the shelves and search show and match on.
     */
    private fun yt(id: String, title: String, artist: String, album: String) = Track(id, title, artist, album, 200, null)

    /** Past onboarding, with [liked] liked through the app's store, on the Library tab. */
    private fun openLibrary(vararg liked: Track): AppScene {
        // Binds Settings to this test's application before finishOnboarding writes, so the launch
        // opens on the tabs rather than on onboarding.
        Settings.init(app)
        Settings.finishOnboarding()
        // Likes are stored before launch, so the Liked tile's count is already right when the tab
        // first draws.
        Store(app).likeAll(liked.toList())
        // The scene is recorded before the click, so @After can still close it if the click
        // throws.
        return AppScene.launch().also { scene = it; it.click("Library") }
    }

    /** The text drawn right after [text] (a tile's count under its title). */
    private fun AppScene.after(text: String): String = texts().let { it[it.indexOf(text) + 1] }

    /** The button described as [desc] on the row showing [title]. */
    private fun AppScene.rowButton(title: String, desc: String) = nodes()
        .filter { desc in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        .minBy { abs(it.boundsInRoot.center.y - node(title)!!.boundsInRoot.center.y) }

    /** Answers the pending permission request the way the system does; returns what was asked. */
    private fun AppScene.answerPermission(allow: Boolean): List<String> {
        // Reads the request the activity made most recently, so the click that asked for access
        // must come just before this call.
        val asked = shadowOf(activity).lastRequestedPermission
        // Grants only on allow, so a later permission check by the app sees the grant. On deny
        // nothing changes and the check still fails.
        if (allow) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Every permission in the request gets the same answer.
        val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Delivers the answer the way the framework delivers permission results: through the
        // activity-result dispatch, under the permission request key, with the same request code
        // and a results array one-for-one with the names.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.requestedPermissions.size) { result }))
        // Lets the app react to the answer before the caller asserts.
        idle()
        return asked.requestedPermissions.toList()
    }

    @Test fun shelvesShowLikedAndCachedTracksWithCountsAndTheSearchFiltersThem() {
        val glass = yt("nvGlassHt01", "Glass Hearts", "Nova Lane", "Neon Tide")
        val block = yt("kvBlockLt04", "Block Letters", "Kilo Verse", "Concrete Psalms")
        val summer = yt("nvSummerSt2", "Summer Static", "Nova Lane", "Neon Tide")
        // Kept before launch. The copy finishes later, which is why the test waits on isDownloaded
        // once the scene is up.
        Downloads.download(app, summer)
        val s = openLibrary(glass, block)
        assertTrue(s.waitFor { Downloads.isDownloaded(summer.id) })
        s.idle()

        // All: the three tiles with their counts, and every library string resolved.
        assertEquals("2 songs", s.after("Liked Songs"))
        // The cached count comes from songCount applied to the whole Downloads list, not a fixed
        // number, because other tests may leave their own tracks kept.
        assertEquals(songCount(Downloads.items.size), s.after("Cached songs"))
        assertTrue(s.has("On this device") && s.has("Recently played"))
        // A text beginning with either key prefix counts as an unresolved string. The full text
        // list goes in the failure message.
        assertFalse(s.texts().toString(), s.texts().any { it.startsWith("lib.") || it.startsWith("action.") })

        // A tile switches the shelf.
        s.click("Liked Songs")
        assertTrue(s.waitFor { s.has("Glass Hearts") && s.has("Block Letters") })
        // The Liked header starts with "2 songs · " followed by more text, hence the
        // contains-match. Summer Static is only kept, not liked, so it must not show here.
        assertTrue(s.nodeContaining("2 songs · ") != null && !s.has("Summer Static"))

        // The search box matches title, artist or album, ignoring case.
        s.type("neon", into = "Search library")
        assertTrue(s.has("Glass Hearts") && !s.has("Block Letters"))
        s.type("KILO verse", into = "neon")
        assertTrue(!s.has("Glass Hearts") && s.has("Block Letters"))
        // Clears the filter before changing shelf, so the Cached shelf is not narrowed by an old
        // query.
        s.type("", into = "KILO verse")

        s.click("Cached")
        // Summer Static is the only one of the three kept offline, and Glass Hearts is only liked.
        assertTrue(s.waitFor { s.has("Summer Static") })
        assertFalse(s.has("Glass Hearts"))
    }

    @Test fun installAllLandsOnTheCachedShelfAndRemoveDropsTheCopyAndItsFile() {
        val ghosts = yt("gkHighwGh06", "Highway Ghosts", "The Granite Kings", "Thunder Road Motel")
        val iron = yt("gkIronSun07", "Iron Sunrise", "The Granite Kings", "Thunder Road Motel")
        // Downloads keeps its list across tests: start from neither being kept.
        listOf(ghosts, iron).forEach { Downloads.remove(app, it) }
        val s = openLibrary(ghosts, iron)
        s.click("Liked Songs")
        s.click("Install all")
        // Install all works in the background: the "Installed" label is the sign that both copies
        // are done.
        assertTrue(s.waitFor { s.has("Installed") })
        assertTrue(Downloads.isDownloaded(ghosts.id) && Downloads.isDownloaded(iron.id))

        s.click("Cached")
        assertTrue(s.waitFor { s.has("Highway Ghosts") && s.has("Iron Sunrise") })
        // Read before the delete, so the file can still be checked once its record is gone.
        val file = Downloads.fileFor(ghosts.id)!!
        // Counted, not looked for: an earlier test may have left the track playing in the mini player.
        val shown = s.texts().count { it == "Highway Ghosts" }
        // Picks the Delete button whose vertical centre lies closest to the row's title, which is
        // the button on that row.
        s.click(s.rowButton("Highway Ghosts", "Delete"))
        // Exactly one fewer "Highway Ghosts" must show. Any copy in the mini player stays.
        assertTrue(s.waitFor { s.texts().count { it == "Highway Ghosts" } == shown - 1 })
        assertTrue(s.has("Iron Sunrise"))
        // Both the file on disk and the Downloads record must be gone.
        assertFalse(file.exists() || Downloads.isDownloaded(ghosts.id))
    }

    @Test fun deviceShelfAsksForAccessThenListsRefreshesAndPlaysTheMediaStoresFiles() {
        val music = tmp.newFolder("music")
        // The file name splits at " - " into artist and title, as the checks after the grant show.
        // "Low Hum" has no separator and shows as a title alone.
        File(music, "Nova Lane - Tide Pool.wav").writeBytes(wav())
        File(music, "Low Hum.wav").writeBytes(wav())
        // Registered before launch, so the device shelf reads this folder's files.
        MediaStoreProvider.register(music)
        val s = openLibrary()
        s.click("On device")
        assertTrue(s.has("Your own music files"))

        // Denied: the request stays.
        s.click("Allow access")
        // A denial leaves the shelf locked and shows that exactly one permission, LocalAudio's,
        // was asked for.
        assertEquals(listOf(LocalAudio.permission()), s.answerPermission(allow = false))
        assertTrue(s.has("Allow access") && !s.has("Low Hum"))

        // Granted: the store's files show, with the artist the file names.
        s.click("Allow access")
        s.answerPermission(allow = true)
        assertTrue(s.waitFor { s.has("Tide Pool") && s.has("Low Hum") })
        assertTrue(s.has("Nova Lane") && s.has("2 songs") && !s.has("Allow access"))

        // Written after the grant, so it can only appear through Refresh, together with the count
        // rising to 3.
        File(music, "Third Bell.wav").writeBytes(wav())
        s.click("Refresh")
        assertTrue(s.waitFor { s.has("Third Bell") && s.has("3 songs") })

        s.click("Tide Pool")
        // Playing means the player opened the file through the store.
        assertTrue(s.waitFor { Playback.current?.title == "Tide Pool" && Playback.isPlaying })
        // The id is a content URI of external audio, not the file path, so playback went through
        // the media store.
        assertTrue(Playback.current!!.id.startsWith("content://media/external/audio/media/"))
        assertNull(Playback.errorMessage)
    }

    /** One second of 8 kHz 16-bit mono silence as a WAV file. */
    private fun wav(): ByteArray {
        // 8000 samples at 8000 Hz make one second.
        val n = 8000
        // A 44-byte header plus 2 bytes per sample. The RIFF size, 36 + 16000, is the file length
        // minus its first 8 bytes. The fmt chunk is 16 bytes: PCM format 1, one channel, 8000 Hz,
        // byte rate 16000 (8000 × 2), block align 2, 16 bits. The data chunk holds 16000 bytes
        // that are never written, so they stay zero, which is silence.
        return ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray())
            .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(n * 2).array()
    }
}
