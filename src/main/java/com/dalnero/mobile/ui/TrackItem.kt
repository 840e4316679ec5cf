/*
 * Renders one track row per lazy list index. A row is marked current when its id matches the track
 * Playback reports as playing. A remembered PlayClick passes onPlay the index and the results
 * state. Recomposition can skip the body entirely. The click handler is rebuilt only when the
 * index or onPlay is found to have changed.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.playback.Playback

class TrackItem(private val items: List<Track>, private val onPlay: Function2<List<Track>, Int, Unit>, private val resultsState: MutableState<List<Track>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C188@8866L26:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if ((changed and 0x6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1091073711, dirty, -1, "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:188)")
            }
            // Throws when index is outside items.
            val track: Track = items[index]
            composer.startReplaceGroup(-1126317747)
            // Read during composition; with nothing playing the left side is null.
            val isCurrent: Boolean = Playback.current?.id == track.id
            composer.startReplaceGroup(656408852)
            val onPlayChanged = composer.changed(onPlay)
            // Index bits 0x20 mark the index as changed and force a rebuild. Bits 0x10 (same)
            // leave the decision to onPlay. For example, dirty 0x12 gives 0x10 xor 0x30 = 32,
            // which is not above 32, and 0x10 is not 32.
            val invalid = (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index) || (dirty and 0x30) == 32) or onPlayChanged
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                // The handler keeps the index, not the track. It also keeps the resultsState it
                // was built with, since resultsState is not part of the check above.
                onClick = PlayClick(onPlay, index, resultsState)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val click = onClick as () -> Unit
            composer.endReplaceGroup()
            // Composables take their composer implicitly, so the row runs through a composable lambda.
            val content: @Composable () -> Unit = {
                TrackRow(track, isCurrent, click) { TrackTrailing(track) }
            }
            @Suppress("UNCHECKED_CAST")
            val compiled = content as (Composer, Int) -> Unit
            compiled(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
