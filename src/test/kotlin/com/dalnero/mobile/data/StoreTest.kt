/*
 * Checks Store's liked list, play counts, play history and recent list. Every read of `store`
 * makes a new Store on the application's preferences, so one instance can confirm what another
 * wrote. The tracks are built by `t`, so ids alone tell them apart.
 */
package com.dalnero.mobile.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    private fun t(id: String) = Track(id, "Title $id", "Artist", "Album", 100, null)
    /**
     * A new instance on every access; used once to prove the likes persist.
     */
    private val store get() = Store(RuntimeEnvironment.getApplication())

    @Test fun likesToggleAndLikeAllKeepsInputOrderInFront() {
        val s = store
        s.toggleLike(t("a")); s.toggleLike(t("b"))
        // The newest like comes first, and a second toggle of "b" removes it.
        assertEquals(listOf("b", "a"), s.liked().map { it.id })
        s.toggleLike(t("b"))
        assertFalse(s.isLiked("b"))
        // New tracks go to the front in input order, c then d. Liking "a" again neither moves it
        // nor adds a second copy.
        s.likeAll(listOf(t("c"), t("a"), t("d")))
        // "a" is already liked and stays where it was.
        assertEquals(listOf("c", "d", "a"), s.liked().map { it.id })
        // A fresh Store on the same preferences reads the same list.
        assertTrue(store.isLiked("d"))
    }

    @Test fun playsAreCountedAndMostPlayedSortsByCount() {
        val s = store
        // Trace: a is played twice, b three times and c twice, which gives the counts in the map
        // below.
        listOf("a", "b", "b", "c", "c", "a", "b").forEach { s.recordPlay(t(it)) }
        assertEquals(mapOf("a" to 2, "b" to 3, "c" to 2), s.playCounts())
        // History keeps first-play order (newest first) and no repeats.
        assertEquals(listOf("c", "b", "a"), s.played().map { it.id })
        // Equal counts keep history order.
        assertEquals(listOf("b" to 3, "c" to 2, "a" to 2), s.mostPlayed().map { it.first.id to it.second })
        assertEquals(1, s.mostPlayed(limit = 1).size)
    }

    /**
     * After 65 adds the cap of 60 keeps r6 to r65, so r1 to r5 are gone. Adding r10 again moves it
     * to the front instead of duplicating it, and the size stays 60.
     */
    @Test fun recentMovesRepeatsToTheFrontAndIsCapped() {
        val s = store
        (1..65).forEach { s.addRecent(t("r$it")) }
        s.addRecent(t("r10"))
        val recent = s.recent().map { it.id }
        assertEquals(60, recent.size)
        assertEquals(listOf("r10", "r65", "r64"), recent.take(3))
        assertEquals(1, recent.count { it == "r10" })
        assertFalse("r5" in recent)
    }
}
