package com.dalnero.mobile.data

import com.dalnero.mobile.web.WebStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GenreMixesTest {
    /**
     * Read afresh on each access, so a value taken before a call can be compared with one taken
     * after it.
     */
    private val searches get() = WebStandIn.hits("youtubei/v1/search")

    @Before fun server() = WebStandIn.start()

    /**
     * Polls every 20 ms for up to 20 s and then simply returns, so a build that hangs shows up as
     * a failed assertion rather than a stuck test.
     */
    private fun waitForMixes() {
        val end = System.currentTimeMillis() + 20_000
        while (GenreMixes.loading && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test fun onlyEightStylesAreSearchedAndEmptyOnesAreSkipped() {
        // rap, trap, drill, hiphop, rnb, pop, rock, metal | jazz, blues: only rap, trap, pop and rock find songs.
        val genres = Genres.main.take(10)
        val before = searches
        GenreMixes.clear()
        GenreMixes.ensure(genres)
        waitForMixes()
        // Ten styles are given but only eight searches happen, and each mix's index is the style's
        // position in the given list: pop is 5 because drill, hiphop and rnb before it still hold
        // their places.
        assertEquals(before + 8, searches)
        assertEquals(listOf("rap" to 0, "trap" to 1, "pop" to 5, "rock" to 6), GenreMixes.mixes.map { it.genre.key to it.index })
        assertEquals("Block Letters", GenreMixes.mixes[0].tracks.first().title)
        assertNull(GenreMixes.error)
    }

    /**
     * An empty result sets the error, a later build that succeeds clears it, and an empty
     * follow-set empties the mixes at once, with no waiting and no search.
     */
    @Test fun anErrorWhenNoStyleFindsAnythingAndAnEmptyFollowSetClears() {
        GenreMixes.clear()
        GenreMixes.ensure(listOf(Genres.byKey("jazz")!!, Genres.byKey("chaabi")!!))
        waitForMixes()
        assertTrue(GenreMixes.mixes.isEmpty())
        assertEquals("Could not build your mixes", GenreMixes.error)

        GenreMixes.ensure(listOf(Genres.byKey("pop")!!))
        waitForMixes()
        assertEquals(1, GenreMixes.mixes.size)
        assertNull(GenreMixes.error)
        val before = searches
        // The same follow-set again: nothing is rebuilt.
        GenreMixes.ensure(listOf(Genres.byKey("pop")!!))
        GenreMixes.ensure(emptyList())
        assertTrue(GenreMixes.mixes.isEmpty())
        assertEquals(before, searches)
    }
}
