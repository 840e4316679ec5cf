/*
 * Renders one search-suggestion chip per lazy list index. A remembered SuggestionClick carries the
 * suggestion string and the shared search state holders into the tap handler. Composer checks fill
 * in unknown scope and index bits. The body then runs unless those bits say both are unchanged and
 * the composer can skip.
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
import androidx.compose.ui.focus.FocusManager
import com.dalnero.mobile.data.Track

internal class SuggestionItem(private val items: List<String>, private val focus: FocusManager, private val scope: kotlinx.coroutines.CoroutineScope, private val queryState: MutableState<String>, private val loadingState: MutableState<Boolean>, private val messageState: MutableState<String?>, private val noteState: MutableState<Pair<String, String>?>, private val didSearchState: MutableState<Boolean>, private val sourceState: MutableState<Source>, private val resultsState: MutableState<List<Track>>) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        // Unknown scope bits are resolved by asking the composer: 4 if the scope changed, 2 if
        // not.
        if ((changed and 0x6) == 0) {
            dirty = (if (composer.changed(itemScope)) 4 else 2) or changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // For example, changed 0x92 from the caller leaves dirty at 0x92, so a skipping composer
        // jumps straight to the group end.
        if ((dirty and 0x93) == 0x92 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // Throws when index is outside items.
            val suggestion: String = items[index]
            composer.startReplaceGroup(-608052857)
            composer.startReplaceGroup(396028225)
            // The handler is rebuilt only for a new suggestion string (compared by equals), a new
            // focus manager or a new scope. Swapping a state holder alone keeps the old handler.
            val invalid = composer.changed(suggestion) or composer.changedInstance(focus) or composer.changedInstance(scope)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = SuggestionClick(suggestion, queryState, focus, scope, loadingState, messageState, noteState, didSearchState, sourceState, resultsState)
                composer.updateRememberedValue(onClick)
            }
            @Suppress("UNCHECKED_CAST")
            val click = onClick as () -> Unit
            composer.endReplaceGroup()
            // Composables take their composer implicitly, so the chip runs through a composable lambda.
            val content: @Composable () -> Unit = {
                SuggestionChip(suggestion, click)
            }
            @Suppress("UNCHECKED_CAST")
            val compiled = content as (Composer, Int) -> Unit
            // Runs inside the outer replace group, which must close right after.
            compiled(composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

}
