/*
 * Draws one selectable source chip for a lazy list index. The Source at that index is compared
 * with sourceState to pick its styling: accent at 22% alpha, primary text and semibold when
 * selected, otherwise panel, secondary text and normal weight. A tap runs a remembered SourceClick
 * built from the shared state holders. Change bits from the caller, filled in by composer checks,
 * decide whether the body is skipped.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.panel
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary

/**
 * Holds the source list and every state holder that SourceClick is given.
 */
internal class SourceItem(private val items: List<Source>, private val focus: FocusManager, private val scope: kotlinx.coroutines.CoroutineScope, private val sourceState: MutableState<Source>, private val didSearchState: MutableState<Boolean>, private val queryState: MutableState<String>, private val loadingState: MutableState<Boolean>, private val messageState: MutableState<String?>, private val noteState: MutableState<Pair<String, String>?>, private val resultsState: MutableState<List<Track>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Each parameter owns bits of changed; when the scope's bits are zero, the composer is
        // asked and records 4 for a change or 2 for the same.
        if ((changed and 0x6) == 0) {
            dirty = changed or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked bits equal 0x92 and the composer allows
        // skipping. For example, changed 0x80 with an unchanged scope and index gives dirty 0x80
        // or 2 or 16 = 0x92.
        if (((dirty and 0x93) == 0x92) && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws when index is outside items.
            val source: Source = items[index]
            // This group and the inner one below must close in reverse order, or the composer's
            // group stack goes out of balance.
            composer.startReplaceGroup(-586329165)
            val selected: Boolean = (sourceState.value == source)
            composer.startReplaceGroup(119649550)
            // Only a new source, focus manager or scope rebuilds the handler. The state holders
            // are not compared, so the stored SourceClick keeps the ones it was built with.
            val invalid = composer.changed(source) or composer.changedInstance(focus) or composer.changedInstance(scope)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = SourceClick(source, sourceState, didSearchState, queryState, focus, scope, loadingState, messageState, noteState, resultsState)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val click = onClick as () -> Unit
            composer.endReplaceGroup()
            // Composables take their composer implicitly, so the chip runs through a composable lambda.
            val content: @Composable () -> Unit = {
                Text(text = source.label, modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) accent.copy(alpha = 0.22f) else panel).clickable(onClick = click).padding(horizontal = 14.dp, vertical = 8.dp), color = if (selected) textPrimary else textSecondary, fontSize = 12.5.sp, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
            }
            @Suppress("UNCHECKED_CAST")
            val compiled = content as (Composer, Int) -> Unit
            compiled(composer, 0)
            composer.endReplaceGroup()
            // Closes the trace section opened above. Both ends check isTraceInProgress, so they
            // stay paired.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
