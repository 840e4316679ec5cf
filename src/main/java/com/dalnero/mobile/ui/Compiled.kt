package com.dalnero.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.focus.FocusManager
import com.dalnero.mobile.data.GenreMix
import com.dalnero.mobile.data.SavedAlbum
import com.dalnero.mobile.data.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Partners of the compiled-form classes (the *ItemContent rows, TrackItem, SourceItem,
// SuggestionItem, HomeScreenRestart): plain functions and callbacks taking the
// composer and flags those classes pass, each running the source-form composable through it.

/**
 * The row content a compiled-form row hands to [TrackRow]. [block] is a composable lambda
 * (`(Composer, Int) -> Unit` once compiled) or a [TrackHeartButton], which is called as its own
 * type since it cannot run through the function type.
 */
@Suppress("UNUSED_PARAMETER")
internal fun rememberComposableLambda(key: Int, tracked: Boolean, block: Any, composer: Composer, changed: Int): @Composable () -> Unit {
    val heart = block as? TrackHeartButton
    @Suppress("UNCHECKED_CAST")
    return if (heart != null) { { heart() } } else { { (block as (Composer, Int) -> Unit)(currentComposer, 0) } }
}

/** [TrackRow] with [trailing] at the row's end, composed through [composer]. */
@Suppress("UNUSED_PARAMETER")
internal fun TrackRow(track: Track, isPlaying: Boolean, onClick: () -> Unit, trailing: @Composable () -> Unit, composer: Composer, changed: Int, default: Int) {
    compose(composer) { TrackRow(track, isPlaying, onClick, trailing = trailing) }
}

// Runs a composable lambda from plain code through the composer (as TrackItem does).
@Suppress("UNCHECKED_CAST")
internal fun compose(composer: Composer, content: @Composable () -> Unit) = (content as (Composer, Int) -> Unit)(composer, 0)

/** Plays the results at [index], the list as the queue. */
internal class PlayClick(
    private val onPlay: (List<Track>, Int) -> Unit,
    private val index: Int,
    private val resultsState: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() = onPlay(resultsState.value, index)
}

/** A source chip: picks [source] and, once a search has run, runs it again on that source. */
internal class SourceClick(
    private val source: Source,
    private val sourceState: MutableState<Source>,
    private val didSearchState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val noteState: MutableState<Pair<String, String>?>,
    private val resultsState: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        if (sourceState.value == source) return
        sourceState.value = source
        if (didSearchState.value) {
            runSearch(queryState.value, focus, scope, sourceState, loadingState, messageState, noteState, didSearchState, resultsState)
        }
    }
}

/** A suggestion chip: fills the query with [suggestion] and searches it. */
internal class SuggestionClick(
    private val suggestion: String,
    private val queryState: MutableState<String>,
    private val focus: FocusManager,
    private val scope: CoroutineScope,
    private val loadingState: MutableState<Boolean>,
    private val messageState: MutableState<String?>,
    private val noteState: MutableState<Pair<String, String>?>,
    private val didSearchState: MutableState<Boolean>,
    private val sourceState: MutableState<Source>,
    private val resultsState: MutableState<List<Track>>,
) : () -> Unit {
    override fun invoke() {
        queryState.value = suggestion
        runSearch(suggestion, focus, scope, sourceState, loadingState, messageState, noteState, didSearchState, resultsState)
    }
}

/** SearchScreen's search on the given states: blank text or a running search does nothing. */
private fun runSearch(
    text: String,
    focus: FocusManager,
    scope: CoroutineScope,
    source: MutableState<Source>,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    note: MutableState<Pair<String, String>?>,
    searched: MutableState<Boolean>,
    results: MutableState<List<Track>>,
) {
    val q = text.trim()
    if (q.isEmpty() || loading.value) return
    focus.clearFocus()
    loading.value = true
    message.value = null
    note.value = null
    searched.value = true
    val src = source.value
    scope.launch {
        val found = withContext(Dispatchers.IO) { searchTracks(src, q) }
        results.value = found
        loading.value = false
        if (found.isEmpty()) message.value = "No songs found for \"$q\""
    }
}

/** Composes [HomeScreen] through [composer] with the arguments, in HomeScreen's order. */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun homeScreen(
    liked: List<*>, recent: List<*>, downloads: List<*>, local: List<*>, currentId: String, mixes: List<*>,
    mixesLoading: Boolean, charts: List<*>, albums: List<*>, onRefreshMixes: Function0<*>, onPlay: Function2<*, *, *>,
    onToggleLike: Function1<*, *>, changed: Int, changed1: Int, defaults: Int, composer: Composer, flags: Int,
): Any? {
    compose(composer) {
        HomeScreen(
            liked as List<Track>, recent as List<Track>, downloads as List<Track>, local as List<Track>, currentId,
            mixes as List<GenreMix>, mixesLoading, charts as List<Pair<Track, Int>>, albums as List<SavedAlbum>,
            onRefreshMixes as () -> Unit, onPlay as (List<Track>, Int) -> Unit, onToggleLike as (Track) -> Unit,
        )
    }
    return Unit
}
