/*
 * Renders the full-screen player for whatever Playback.current holds. It reads position, duration,
 * buffering, play state, queue and error straight from Playback on each recomposition, and sends
 * every transport action back to it. A seek drag is held in local state and passed to
 * Playback.seekTo only when the drag ends, so the slider and elapsed time follow the finger
 * without seeking on every move. Lyrics are fetched once per track id, and a window of up to five
 * lines is shown around the line whose timestamp was last passed. Below that, up to twelve
 * following queue entries are listed, and tapping one restarts the same queue at that entry.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.LyricLine
import com.dalnero.mobile.data.Lyrics
import com.dalnero.mobile.data.SOURCE_SOUNDCLOUD
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.data.formatMillis
import com.dalnero.mobile.playback.Playback
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.bg
import com.dalnero.mobile.ui.theme.danger
import com.dalnero.mobile.ui.theme.elevated
import com.dalnero.mobile.ui.theme.onAccent
import com.dalnero.mobile.ui.theme.stroke
import com.dalnero.mobile.ui.theme.surfaceBase
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import com.dalnero.mobile.ui.theme.textTertiary

@Composable
fun NowPlayingScreen(
    liked: Boolean,
    onClose: () -> Unit,
    onToggleLike: (Track) -> Unit,
) {
    // With no current track the screen renders nothing at all, not even the close button, so it
    // cannot be dismissed from here in that state.
    val track = Playback.current ?: return
    val context = LocalContext.current

    // Seek-drag preview value, committed on release.
    val dragMs = remember { mutableStateOf<Float?>(null) }
    // Keyed on track.id, so switching tracks resets the list to empty at once instead of showing
    // the previous track's lyrics until the new fetch returns.
    var lyrics by remember(track.id) { mutableStateOf(emptyList<LyricLine>()) }
    // Restarted whenever the track id changes; a fetch still running for the old id is cancelled
    // with its coroutine, so it cannot overwrite the new track's lyrics.
    LaunchedEffect(track.id) {
        lyrics = Lyrics.fetch(track)
    }

    // The downloaded check comes first, so a downloaded SoundCloud track reads "PLAYING OFFLINE";
    // any source other than SOURCE_SOUNDCLOUD gets the YouTube Music label.
    val sourceLabel = when {
        Downloads.isDownloaded(track.id) -> "PLAYING OFFLINE"
        track.source == SOURCE_SOUNDCLOUD -> "PLAYING FROM SOUNDCLOUD"
        else -> "PLAYING FROM YOUTUBE MUSIC"
    }
    // Prefers the player's reported duration, then the track's metadata in seconds (215 s gives
    // 215000 ms), and falls back to 1 so the slider range and the coerceIn bound below are never
    // empty.
    val duration = when {
        Playback.durationMs > 0 -> Playback.durationMs
        track.durationSec > 0 -> track.durationSec * 1000L
        else -> 1L
    }
    // During a drag the dragged value replaces the live position. Clamping keeps the slider inside
    // its range when the position outruns the duration: with positionMs 5000 and the fallback
    // duration of 1, position becomes 1.
    val position = (dragMs.value?.toLong() ?: Playback.positionMs).coerceIn(0, duration)
    // With lines in ascending time order this is the line now being sung; it is -1 before the
    // first timestamp and also while the list is still empty.
    val currentLyric = lyrics.indexOfLast { it.timeMs <= position }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp),
    ) {
        // Header
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onClose, content = NowPlayingScreenComposables.closeIcon)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(sourceLabel, color = textTertiary, fontSize = 9.sp, letterSpacing = 1.4.sp)
                Text(
                    if (Playback.buffering) "Buffering…" else "Sonara",
                    color = textSecondary,
                    fontSize = 12.sp,
                )
            }
            DownloadButton(track, buttonSize = 40.dp, iconSize = 20.dp)
            IconButton(onClick = { onToggleLike(track) }) {
                Icon(
                    if (liked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                    contentDescription = "Like",
                    modifier = Modifier.size(22.dp),
                    tint = if (liked) accent else textSecondary,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        AsyncImage(
            model = rememberCover(track, px = 544),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .clip(RoundedCornerShape(24.dp))
                .background(elevated),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(22.dp))

        Text(
            track.title, color = textPrimary, fontSize = 24.sp,
            fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(4.dp))
        // Empty parts are dropped so no stray separator appears: artist "A" with album "" gives
        // "A", and both empty gives an empty line.
        val subtitle = listOf(track.artist, track.album).filter { it.isNotEmpty() }.joinToString(" • ")
        Text(subtitle, color = textSecondary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)

        // The slider below only records drag values in dragMs. On release it seeks to the last
        // dragged value and clears dragMs, which hands the thumb back to Playback.positionMs; if
        // no value was recorded, no seek happens.
        Spacer(Modifier.height(14.dp))
        // Scrubber with elapsed and total time.
        Slider(
            value = position.toFloat(),
            onValueChange = { dragMs.value = it },
            onValueChangeFinished = {
                dragMs.value?.let { Playback.seekTo(it.toLong()) }
                dragMs.value = null
            },
            valueRange = 0f..duration.toFloat(),
            modifier = Modifier.fillMaxWidth().height(22.dp),
            colors = SliderDefaults.colors(
                thumbColor = accent,
                activeTrackColor = accent,
                activeTickColor = Color.Transparent,
                inactiveTrackColor = stroke,
                inactiveTickColor = Color.Transparent,
            ),
        )
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            // Both labels use the clamped values, so the elapsed time follows a drag before it is
            // committed.
            Text(formatMillis(position), color = textTertiary, fontSize = 11.sp)
            Spacer(Modifier.weight(1f))
            Text(formatMillis(duration), color = textTertiary, fontSize = 11.sp)
        }

        Spacer(Modifier.height(8.dp))
        // Transport: shuffle, prev, play/pause, next, repeat.
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            IconButton(onClick = { Playback.toggleShuffle() }, content = NowPlayingScreenComposables.shuffleIcon)
            IconButton(onClick = { Playback.previous() }, content = NowPlayingScreenComposables.previousIcon)
            // The large circle toggles playback; its icon switches between pause and play from
            // Playback.isPlaying on the next recomposition.
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(CircleShape)
                    .background(accent)
                    .clickable { Playback.togglePlay() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (Playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    contentDescription = "Play or pause",
                    modifier = Modifier.size(32.dp),
                    tint = onAccent,
                )
            }
            IconButton(onClick = { Playback.next() }, content = NowPlayingScreenComposables.nextIcon)
            IconButton(onClick = { Playback.cycleRepeat() }, content = NowPlayingScreenComposables.repeatIcon)
        }

        // Shown only while Playback.errorMessage is non-null, between the transport row and the
        // lyrics.
        Playback.errorMessage?.let {
            Spacer(Modifier.height(10.dp))
            Text(it, color = danger, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        }

        Spacer(Modifier.height(20.dp))
        // Lyrics: live window around the active line.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(surfaceBase)
                .padding(16.dp),
        ) {
            Text("LYRICS", color = textTertiary, fontSize = 10.sp, letterSpacing = 1.6.sp)
            Spacer(Modifier.height(10.dp))
            if (lyrics.isEmpty()) {
                Text("No synced lyrics for this track.", color = textTertiary, fontSize = 13.sp)
            } else {
                val from = (currentLyric - 2).coerceAtLeast(0)
                val to = (currentLyric + 2).coerceAtMost(lyrics.lastIndex)
                lyrics.subList(from, (to + 1).coerceAtLeast(from)).ifEmpty { lyrics.take(3) }.forEach { line ->
                    val active = currentLyric >= 0 && line.timeMs == lyrics[currentLyric].timeMs
                    Text(
                        line.text,
                        color = if (active) textPrimary else textTertiary,
                        fontSize = if (active) 17.sp else 14.sp,
                        fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
                // Before the first timestamp no line is highlighted, and this ellipsis follows the
                // opening lines.
                if (currentLyric < 0) Text("…", color = textTertiary, fontSize = 14.sp)
            }
        }

        // Up next: up to 12 tracks following the current one in the queue.
        val queue = Playback.queue
        // Matched by id, so if the same track appears more than once in the queue, its first
        // occurrence is taken as the current position.
        val currentIndex = queue.indexOfFirst { it.id == track.id }
        // The range stops before lastIndex, so the section is hidden when the track is last, not
        // found (-1), or the queue is empty.
        if (currentIndex in 0 until queue.lastIndex) {
            Spacer(Modifier.height(18.dp))
            Text(
                "UP NEXT", color = textTertiary, fontSize = 10.sp, letterSpacing = 1.6.sp,
                modifier = Modifier.padding(start = 4.dp),
            )
            Spacer(Modifier.height(4.dp))
            // With currentIndex 3 in a 20-entry queue this lists entries 4 through 15. Each tap
            // looks the entry up again by id in the queue read during this composition, so a
            // duplicated track starts from its first occurrence.
            queue.drop(currentIndex + 1).take(12).forEach { upNext ->
                TrackRow(upNext, onClick = {
                    val idx = queue.indexOfFirst { it.id == upNext.id }
                    if (idx >= 0) Playback.play(context, queue, idx)
                })
            }
        }
        Spacer(Modifier.height(28.dp))
    }
}
