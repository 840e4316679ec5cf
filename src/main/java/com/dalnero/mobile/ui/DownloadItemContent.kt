/*
 * Draws one downloads-list row for a lazy list: invoke reads the change flags, skips when nothing
 * moved, and otherwise looks up items[index] and renders TrackRow. The click action is a
 * DownloadTrackPlay over onPlay, downloads, the track and query, held in the composer's remember
 * slot. Replace groups open and close in nested order to keep the composer's slots aligned.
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

internal class DownloadItemContent(
    private val items: List<com.dalnero.mobile.data.Track>,
    private val currentId: String?,
    private val onPlay: (List<com.dalnero.mobile.data.Track>, Int) -> Unit,
    private val downloads: List<com.dalnero.mobile.data.Track>,
    private val query: MutableState<String>,
    private val onRemoveDownload: (com.dalnero.mobile.data.Track) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var change = changed
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")

        // When the incoming flags give no verdict on itemScope, the composer decides: 4 marks it
        // changed and 2 unchanged; index below gets 32 or 16 the same way.
        if ((changed and 6) == 0) {
            change = change or if (composer.changed(itemScope)) 4 else 2
        }
        if ((change and 0x30) == 0) {
            change = change or if (composer.changed(index)) 32 else 16
        }
        // Nothing relevant changed: reuse the previous composition
        if (change and 147 == 146 && composer.skipping) {
            // Skipping needs the flags masked by 147 to equal 146, meaning 2, 16 and 128 are set
            // and 1 is clear; a changed scope (4) or index (32) leaves 2 or 16 unset.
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
        composer.startReplaceGroup(871549625)
        val current = currentId == track.id
        composer.startReplaceGroup(-2050091111)
        val onPlayChanged = composer.changed(onPlay)
        val queueChanged = composer.changedInstance(downloads)
        val trackChanged = composer.changed(track)
        var play = composer.rememberedValue()
        // Rebuilt on first composition, while the slot is still Composer.Empty, or when onPlay or
        // track differ by equality or downloads is another instance; otherwise the stored action
        // is reused.
        if ((onPlayChanged or queueChanged or trackChanged) || play == Composer.Empty) {
            play = DownloadTrackPlay(onPlay, downloads, track, query)
            composer.updateRememberedValue(play)
        }
        composer.endReplaceGroup()
        val click = play as Function0<Unit>

        TrackRow(
            track,
            current,
            click,
            rememberComposableLambda(1031319096, true, DownloadRowContent(onRemoveDownload, track), composer, 54),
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
