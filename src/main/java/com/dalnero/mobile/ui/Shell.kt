/*
 * Draws the bottom tab bar and the mini player that sits above it. BottomBar lays out one
 * equal-width column per TABS entry, tints the one whose index equals tab, and reports taps by
 * index through onTab; the caller holds the selected tab. MiniPlayer reads Playback.current and
 * Playback.isPlaying and emits nothing while no track is current. A tap on its row calls onExpand,
 * while its button toggles playback.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnero.mobile.playback.Playback
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.bg
import com.dalnero.mobile.ui.theme.elevated
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import com.dalnero.mobile.ui.theme.textTertiary

// Tab order matches the when in App: Home, Search, Library, Settings.
private val TABS = listOf(
    "tab.home" to Icons.Rounded.Home,
    "tab.search" to Icons.Rounded.Search,
    "tab.library" to Icons.Rounded.LibraryMusic,
    "tab.settings" to Icons.Rounded.Settings,
)

/** The four tabs; the current one is drawn in the accent. */
@Composable
fun BottomBar(tab: Int, onTab: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth().background(bg).padding(vertical = 6.dp)) {
        // The index i is both what onTab receives and what is compared with tab, so a tab outside
        // 0..3 leaves every entry in textTertiary.
        TABS.forEachIndexed { i, (key, icon) ->
            val tint = if (i == tab) accent else textTertiary
            // weight(1f) splits the width evenly across the four entries; clickable comes before
            // padding, so the padded area is tappable too.
            Column(
                Modifier.weight(1f).clickable { onTab(i) }.padding(vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // No content description, since the label below names the tab.
                Icon(icon, null, Modifier.size(24.dp), tint = tint)
                Spacer(Modifier.height(2.dp))
                // The selected tab is marked twice, by the accent tint and by SemiBold weight.
                Text(t(key), color = tint, fontSize = 11.sp, fontWeight = if (i == tab) FontWeight.SemiBold else FontWeight.Normal)
            }
        }
    }
}

/** The current track above the bar; nothing while no track is current. A tap opens the player. */
@Composable
fun MiniPlayer(onExpand: () -> Unit) {
    // The early return leaves the composable empty, so no space is taken above the bar.
    val track = Playback.current ?: return
    // Modifier order: the outer padding is a margin outside the rounded background, the click sits
    // inside the clip, and the inner 6 dp insets the content.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp)
            .clip(RoundedCornerShape(14.dp)).background(elevated)
            .clickable(onClick = onExpand).padding(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(rememberCover(track, px = 120), size = 44.dp, corner = 10.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text the leftover width, keeping the button at the end; long titles
        // are cut to one line with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(track.title, color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // The button handles its own tap, so toggling does not also open the player through the
        // row's onExpand.
        IconButton(onClick = { Playback.togglePlay() }) {
            // Shows the action the tap would stop or start: Pause while playing, PlayArrow
            // otherwise.
            Icon(if (Playback.isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, "Play or pause", tint = textPrimary)
        }
    }
}
