/*
 * Shows a search screen that sends a trimmed query to a background search for the chosen source,
 * or reads a pasted Spotify link and matches its entries, then lists the resulting tracks.
 * runSearch and startImport share the same remembered state. loading blocks a second request while
 * one runs, searched swaps the intro for results, message replaces the list with a hint, and info
 * adds a header line above it. After a first search, tapping another source chip runs the current
 * query again. A successful import opens a dialog that can pass the whole list to onLikeAll.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.dalnero.mobile.data.SpotifyImport
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.dialog
import com.dalnero.mobile.ui.theme.elevated
import com.dalnero.mobile.ui.theme.panel
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import com.dalnero.mobile.ui.theme.textTertiary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the first four of these are offered as chips on the intro view.
 */
private val SUGGESTIONS = listOf(
    "the weeknd", "billie eilish", "lofi beats", "drake",
    "tame impala", "bad bunny", "radiohead", "sza"
)

/**
 * onLikeAll defaults to doing nothing, so unless a caller supplies one, the "Add" button in the
 * like prompt only closes the prompt.
 */
@Composable
fun SearchScreen(onPlay: (List<Track>, Int) -> Unit, onLikeAll: (List<Track>) -> Unit = {}) {
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    val query = remember { mutableStateOf("") }
    val source = remember { mutableStateOf(Source.All) }
    val results = remember { mutableStateOf(listOf<Track>()) }
    // True while a search or import is running; both entry points return early while it is set, so
    // only one request runs at a time.
    val loading = remember { mutableStateOf(false) }
    // When non-null after a search, the body shows this hint instead of the result list.
    val message = remember { mutableStateOf<String?>(null) }
    // Header text shown as the first row of the result list; only an import that matched at least
    // one track sets it.
    val info = remember { mutableStateOf<String?>(null) }
    // Stays false until the first search or import, which keeps the intro and suggestions on
    // screen and stops source chips from searching.
    val searched = remember { mutableStateOf(false) }
    val importDialog = remember { mutableStateOf(false) }
    val importUrl = remember { mutableStateOf("") }
    // Progress text drawn under the spinner; only startImport sets it, so a plain search shows a
    // bare spinner.
    val importStatus = remember { mutableStateOf<String?>(null) }
    // When non-null, the like prompt is shown for exactly this list.
    val likePrompt = remember { mutableStateOf<List<Track>?>(null) }

    // Whitespace is trimmed first, so a query like "  drake " searches for "drake", and an
    // all-space query does nothing.
    fun runSearch(text: String) {
        val q = text.trim()
        if (q.isEmpty() || loading.value) return
        focus.clearFocus()
        loading.value = true
        message.value = null
        info.value = null
        searched.value = true
        // The source is read before launching, so a chip change during the request does not alter
        // which source this request uses.
        val src = source.value
        scope.launch {
            // The search runs on the IO dispatcher, and the result is written back inside the
            // screen's scope; an empty result still replaces the old list.
            val found = withContext(Dispatchers.IO) { searchTracks(src, q) }
            results.value = found
            loading.value = false
            // For the query "drake" the hint reads: No songs found for "drake".
            if (found.isEmpty()) message.value = "No songs found for \"$q\""
        }
    }

    // Closes the link dialog before starting, so the spinner and its status line can take over the
    // body.
    fun startImport(text: String) {
        val url = text.trim()
        if (url.isEmpty() || loading.value) return
        importDialog.value = false
        loading.value = true
        message.value = null
        info.value = null
        searched.value = true
        importStatus.value = "Reading the Spotify link…"
        scope.launch {
            val entries = withContext(Dispatchers.IO) { readSpotifyEntries(url) }
            // An unreadable link ends here. The old results are left in place, but the non-null
            // message hides them.
            if (entries.isEmpty()) {
                loading.value = false
                importStatus.value = null
                message.value = "Could not read that Spotify link"
                return@launch
            }
            // With 12 entries this first reads "Matching 0 / 12 …" and is rewritten each time the
            // match callback reports a new done count.
            importStatus.value = "Matching 0 / ${entries.size} on YouTube Music…"
            // Any failure while matching is turned into an empty list, so it ends in the "Nothing
            // from that link" hint rather than escaping the coroutine.
            val matched = runCatching {
                SpotifyImport.match(entries) { done ->
                    importStatus.value = "Matching $done / ${entries.size} on YouTube Music…"
                }
            }.getOrElse { emptyList() }
            results.value = matched
            loading.value = false
            importStatus.value = null
            if (matched.isEmpty()) {
                message.value = "Nothing from that link was found on YouTube Music"
            } else {
                info.value = "Imported ${matched.size} tracks from Spotify"
                // Only a non-empty import raises the like prompt.
                likePrompt.value = matched
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        // Tonal header (no rule beneath it).
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 10.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Sonara", color = textPrimary, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.width(10.dp))
            Text("music, without the noise", color = textTertiary, fontSize = 12.sp)
        }

        // Search field — a tonal fill, no border, no shadow.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .clip(RoundedCornerShape(16.dp)).background(elevated).padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(Icons.Rounded.Search, null, tint = textTertiary, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(10.dp))
            BasicTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.weight(1f).padding(vertical = 15.dp),
                textStyle = TextStyle(color = textPrimary, fontSize = 15.sp),
                cursorBrush = SolidColor(accent),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { runSearch(query.value) }),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
                        // The placeholder shows only while the field is empty; inner() is drawn
                        // after it so typed text sits on top.
                        if (query.value.isEmpty())
                            Text("Songs, artists, albums", color = textTertiary, fontSize = 15.sp)
                        inner()
                    }
                }
            )
        }
        Spacer(Modifier.height(10.dp))

        // Source filters and the "paste a link" import.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One chip per Source value, in declaration order, followed by the link chip.
            items(Source.values().toList()) { s ->
                // The active source is filled, the rest are tonal.
                val selected = s == source.value
                Text(
                    text = s.label,
                    color = if (selected) Color.White else textSecondary,
                    fontSize = 12.5.sp,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(if (selected) accent else elevated)
                        .clickable {
                            // Tapping the chip that is already active does nothing. A new source
                            // runs the query again only after a first search, and runSearch
                            // ignores it while a request is still loading, so the chip changes but
                            // no new search starts.
                            if (source.value != s) {
                                source.value = s
                                if (searched.value) runSearch(query.value)
                            }
                        }
                        .padding(horizontal = 14.dp, vertical = 7.dp)
                )
            }
            // This chip only opens the import dialog; the import itself starts from the dialog's
            // confirm button.
            item {
                Text(
                    "▶ Paste a link",
                    color = textSecondary,
                    fontSize = 12.sp,
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(elevated)
                        .clickable { importDialog.value = true }
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                )
            }
        }
        Spacer(Modifier.height(10.dp))

        // The body picks one view in priority order: spinner while loading, intro before any
        // search, the hint when a message is set, otherwise the list.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (loading.value) {
                Column(
                    Modifier.fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    CircularProgressIndicator(color = accent, strokeWidth = 2.dp)
                    // Only the import flow sets the status, so this line appears just during
                    // imports.
                    importStatus.value?.let {
                        Spacer(Modifier.height(14.dp))
                        Text(it, color = textSecondary, fontSize = 12.5.sp)
                    }
                }
            } else if (!searched.value) {
                Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 20.dp)) {
                    Text("Search YouTube Music and SoundCloud", color = textPrimary,
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "One search, both catalogues, ads gone. Paste a Spotify link to " +
                            "play a playlist through YouTube Music, and tap the arrow on a " +
                            "row to keep it offline.",
                        color = textTertiary, fontSize = 13.sp
                    )
                    Spacer(Modifier.height(16.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a suggestion writes it into the field before searching, so the
                        // query box and a later source switch both use that text.
                        items(SUGGESTIONS.take(4)) { s ->
                            SuggestionChip(s) {
                                query.value = s
                                runSearch(s)
                            }
                        }
                    }
                }
            } else if (message.value != null) {
                EmptyHint(message.value!!)
            } else {
                LazyColumn(contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)) {
                    // The info header is emitted as its own item ahead of the track rows.
                    info.value?.let { item { Text(it, color = textSecondary) } }
                    items(results.value.size) { i -> TrackItem(results.value, onPlay, results)(this, i, currentComposer, 0) }
                }
            }
        }
    }

    // After an import, offer to keep the whole list as liked songs.
    likePrompt.value?.let { list ->
        AlertDialog(
            onDismissRequest = { likePrompt.value = null },
            title = { Text("Add to your likes?") },
            text = {
                Text(
                    t("spotify.askBody").replace("%d", list.size.toString()),
                    color = textSecondary, fontSize = 13.sp
                )
            },
            confirmButton = {
                TextButton(onClick = { onLikeAll(list); likePrompt.value = null }) { Text("Add") }
            },
            dismissButton = {
                TextButton(onClick = { likePrompt.value = null }) { Text("Not now") }
            },
            containerColor = dialog
        )
    }

    // Cancelling or dismissing does not clear importUrl, so reopening the dialog shows the last
    // pasted link.
    if (importDialog.value) {
        AlertDialog(
            onDismissRequest = { importDialog.value = false },
            title = { Text("Play a Spotify link") },
            text = {
                Column {
                    Text(
                        "Paste a track, album or playlist link. Spotify streams " +
                            "are DRM protected, so each song is matched and played " +
                            "from YouTube Music.",
                        color = textSecondary, fontSize = 13.sp
                    )
                    Spacer(Modifier.height(12.dp))
                    BasicTextField(
                        value = importUrl.value,
                        onValueChange = { importUrl.value = it },
                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(panel).padding(horizontal = 12.dp, vertical = 12.dp),
                        textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                        cursorBrush = SolidColor(accent),
                        singleLine = true,
                        decorationBox = { inner ->
                            Box {
                                // Same placeholder pattern as the search field: shown only while
                                // the link text is empty.
                                if (importUrl.value.isEmpty())
                                    Text("open.spotify.com/…", color = textTertiary, fontSize = 14.sp)
                                inner()
                            }
                        }
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { startImport(importUrl.value) }) { Text("Import") }
            },
            dismissButton = {
                TextButton(onClick = { importDialog.value = false }) { Text("Cancel") }
            },
            containerColor = dialog
        )
    }
}

/** A tonal suggestion that runs its search when tapped. */
@Composable
internal fun SuggestionChip(text: String, onClick: () -> Unit) {
    // padding comes after clickable, so the whole padded pill responds to taps, not just the text.
    Text(
        text,
        color = textSecondary,
        fontSize = 12.5.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(panel)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    )
}

/** Interleave two result lists, dropping tracks whose id was already taken. */
internal fun interleave(a: List<Track>, b: List<Track>): List<Track> {
    // Capacity covers both lists in full, the size before duplicates are removed.
    val out = ArrayList<Track>(a.size + b.size)
    // The loop runs to the longer length; getOrNull skips the shorter list once it runs out. With
    // a = [x1, x2, x3] and b = [y1], the order is x1, y1, x2, x3.
    for (i in 0 until maxOf(a.size, b.size)) {
        a.getOrNull(i)?.let { out.add(it) }
        b.getOrNull(i)?.let { out.add(it) }
    }
    // distinctBy keeps the first track seen for each id, so when both lists hold the same id at
    // index 0, the copy from a is the one kept.
    return out.distinctBy { it.id }
}
