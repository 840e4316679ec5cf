/*
 * Draws one recent-tracks row inside a lazy list: invoke folds itemScope and index checks into the
 * change flags, skips when they allow, and otherwise renders TrackRow for items[index]. The click
 * is a PlayRecentTrackAction over onPlay, recent, the track and query, held in the composer's
 * remember slot. A TrackHeartButton built from likedIds, the track and onToggleLike fills the
 * row's extra slot.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class RecentItemContent(
    private val items: List<com.dalnero.mobile.data.Track>,
    private val currentId: String?,
    private val onPlay: (List<com.dalnero.mobile.data.Track>, Int) -> Unit,
    private val recent: List<com.dalnero.mobile.data.Track>,
    private val query: MutableState<String>,
    private val likedIds: java.util.HashSet<String>,
    private val onToggleLike: (com.dalnero.mobile.data.Track) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var change = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")

        // Clear bits under 6 mean the caller made no claim about itemScope, so composer.changed
        // supplies 4 or 2; 0x30 plays the same role for index with 32 or 16.
        if ((changed and 6) == 0) {
            change = change or if (composer.changed(itemScope)) 4 else 2
        }
        if ((change and 0x30) == 0) {
            change = change or if (composer.changed(index)) 32 else 16
        }
        // Nothing relevant changed: reuse the previous composition
        if (change and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            traceEventStart(
                -632812321,
                change,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
            )
        }

        val track = items[index]
        composer.startReplaceGroup(867616035)
        // current is true only for the row whose track id equals currentId.
        val current = currentId == track.id
        composer.startReplaceGroup(-2050217965)
        val onPlayChanged = composer.changed(onPlay)
        val queueChanged = composer.changedInstance(recent)
        val trackChanged = composer.changed(track)
        var play = composer.rememberedValue()
        // On first composition the slot holds Composer.Empty, so an action is always created;
        // after that it is rebuilt only if onPlay, the recent instance or track changed.
        if ((onPlayChanged or queueChanged or trackChanged) || play == Composer.Empty) {
            play = PlayRecentTrackAction(onPlay, recent, track, query)
            composer.updateRememberedValue(play)
        }
        composer.endReplaceGroup()
        val click = play as Function0<Unit>

        TrackRow(
            track,
            current,
            click,
            rememberComposableLambda(-339922128, true, TrackHeartButton(likedIds, track, onToggleLike), composer, 54),
            composer,
            3072,
            0
        )

        composer.endReplaceGroup()

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
