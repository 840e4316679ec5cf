/*
 * Renders the music library: a title, a search field, a row of shelf filter chips and a lazy list
 * whose content depends on the chosen shelf. The caller supplies every track list and callback.
 * The screen itself keeps only the selected shelf, the search text and whether audio permission is
 * granted. Each shelf's rows pass through `visible` for the query, but play callbacks receive the
 * unfiltered shelf list and the track's index in it. The Device shelf waits for a runtime
 * permission from an activity-result launcher, and the header composables summarise counts, with
 * the Liked header reading `Downloads` state to pick its button.
 */
package com.dalnero.mobile.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.LocalAudio
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.elevated
import com.dalnero.mobile.ui.theme.onAccent
import com.dalnero.mobile.ui.theme.panel
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import com.dalnero.mobile.ui.theme.textTertiary

// Gradient colours for the shelf tiles.
val LIKED_COLORS = listOf(Color(0xFF2B2058), Color(0xFF7B5CE0))
val CACHED_COLORS = listOf(Color(0xFF3D2410), Color(0xFFC46A22))
val DEVICE_COLORS = listOf(Color(0xFF0E2A28), Color(0xFF2E8C78))

/**
 * The library screen.
 *
 *  - a large header and a search box
 *  - horizontal shelf filters (All / Liked / Offline / On device)
 *  - shelf tiles at the top of the All view
 *  - small cards with a gradient glyph
 */
@Composable
fun LibraryScreen(
  liked: List<Track>,
  recent: List<Track>,
  downloads: List<Track>,
  local: List<Track>,
  playingId: String?,
  onPlay: (List<Track>, Int) -> Unit,
  onToggleLike: (Track) -> Unit,
  onRemoveDownload: (Track) -> Unit,
) {
  // The context serves the `LocalAudio` permission check, the `LocalAudio` refreshes and
  // `Downloads.downloadAll` in the Liked header.
  val ctx = LocalContext.current
  // Both values use plain `remember`, so they survive recomposition but not activity recreation;
  // the screen opens on All with an empty query.
  var filter by remember { mutableStateOf(Shelf.All) }
  var query by remember { mutableStateOf("") }

  // Runtime permission request flow for local files.
  var hasAudioPermission by remember { mutableStateOf(LocalAudio.hasPermission(ctx)) }
  // On a grant the local list is refreshed straight away so the Device shelf can fill. On a denial
  // the flag stays false and the shelf keeps offering the permission request.
  val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
    hasAudioPermission = granted
    if (granted) LocalAudio.refresh(ctx)
  }

  // Keyed on the `liked` instance, so the id set is rebuilt only when a new list arrives; each row
  // then checks membership in constant time.
  val likedIds = remember(liked) { liked.mapTo(HashSet()) { it.id } }

  // The query-filtered list, from one source of truth; used by every shelf.
  fun visible(source: List<Track>): List<Track> {
    // A blank or whitespace-only query returns the source unchanged. Otherwise title, artist and
    // album are joined with spaces and searched case-insensitively, so a match can span fields.
    // For example, title "Night Drive" with artist "Ava" matches the query "drive ava".
    val q = query.trim()
    if (q.isEmpty()) return source
    return source.filter { t ->
      (t.title + " " + t.artist + " " + t.album).contains(q, ignoreCase = true)
    }
  }

  Column(Modifier.fillMaxSize()) {
    // Large title.
    Text(
      t("lib.title"),
      fontSize = 30.sp, fontWeight = FontWeight.Bold, color = textPrimary,
      modifier = Modifier.padding(start = 20.dp, top = 10.dp, bottom = 12.dp),
    )

    // Search box, between the title and the shelf filters, so it stays while switching shelves.
    LibrarySearch(query = query, onQueryChange = { query = it })
    Spacer(Modifier.height(10.dp))

    // Horizontal shelf filters.
    LazyRow(
      contentPadding = PaddingValues(horizontal = 16.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Chip order follows `Shelf.entries`; tapping a chip only swaps `filter`, which rebuilds the
      // list below.
      items(Shelf.entries.toList()) { s ->
        FilterChipBar(label = s.label(), selected = filter == s) { filter = s }
      }
    }
    Spacer(Modifier.height(4.dp))

    LazyColumn(
      modifier = Modifier.fillMaxSize(),
      contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    ) {
      when (filter) {
        Shelf.All -> {
          // Shelf tiles and the recent tracks.
          item { AllHeader(liked, downloads, local, onSelect = { filter = it }) }
          item { SectionLabel(t("lib.recent")) }
          // The empty hint depends on the unfiltered list, so a query that matches nothing shows
          // the label with no rows and no hint.
          if (recent.isEmpty()) item { EmptyHint(t("lib.emptyRecent")) }
          val vis = visible(recent)
          // The queue handed to `onPlay` is the whole recent list, not `vis`, so playback runs on
          // past the search results. `indexOf` uses equality and returns the first match, so a
          // track listed twice always starts from its first entry.
          items(vis) { track ->
            TrackRow(
              track = track, isPlaying = track.id == playingId,
              onClick = { onPlay(recent, recent.indexOf(track)) },
              onLike = onToggleLike, onDownload = {}, isLiked = track.id in likedIds,
            )
          }
        }

        Shelf.Liked -> {
          // Every row on this shelf is drawn as liked without checking `likedIds`, because the
          // rows come from the liked list itself.
          item { LikedHeader(liked, ctx) }
          if (liked.isEmpty()) item { EmptyHint(t("lib.emptyLiked")) }
          val vis = visible(liked)
          items(vis) { track ->
            TrackRow(
              track = track, isPlaying = track.id == playingId,
              onClick = { onPlay(liked, liked.indexOf(track)) },
              onLike = onToggleLike, onDownload = {}, isLiked = true,
            )
          }
        }

        Shelf.Cached -> {
          item { CachedHeader(downloads) }
          if (downloads.isEmpty()) item { EmptyHint(t("lib.emptyCached")) }
          val vis = visible(downloads)
          // Here the like action is a no-op, and the row's download action instead calls
          // `onRemoveDownload`, labelled with the delete string.
          items(vis) { track ->
            TrackRow(
              track = track, isPlaying = track.id == playingId,
              onClick = { onPlay(downloads, downloads.indexOf(track)) },
              onLike = {}, onDownload = { onRemoveDownload(track) },
              downloaded = true, downloadLabel = t("set.delete"),
            )
          }
        }

        // There are three states in order: no permission shows the request card, permission with
        // no tracks shows a refresh notice, and otherwise the header and rows appear.
        Shelf.Device -> {
          item { SectionLabel(t("lib.device")) }
          if (!hasAudioPermission) {
            // Tapping the grant button asks for the permission named by `LocalAudio.permission()`,
            // and the launcher's result then updates `hasAudioPermission`.
            item { PermissionRequest(onGrant = { permLauncher.launch(LocalAudio.permission()) }) }
          } else if (local.isEmpty()) {
            item { NoLocalTracks(onRefresh = { LocalAudio.refresh(ctx) }) }
          } else {
            item { DeviceHeader(local, onRefresh = { LocalAudio.refresh(ctx) }) }
            val vis = visible(local)
            items(vis) { track ->
              TrackRow(
                track = track, isPlaying = track.id == playingId,
                onClick = { onPlay(local, local.indexOf(track)) },
                onLike = onToggleLike, onDownload = {}, isLiked = track.id in likedIds,
              )
            }
          }
        }
      }
    }
  }
}

@Composable
private fun LibrarySearch(query: String, onQueryChange: (String) -> Unit) {
  Row(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
      .clip(RoundedCornerShape(16.dp)).background(elevated)
      .padding(horizontal = 14.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(Icons.Rounded.Search, null, tint = textTertiary, modifier = Modifier.size(18.dp))
    Spacer(Modifier.width(10.dp))
    BasicTextField(
      value = query,
      onValueChange = onQueryChange,
      singleLine = true,
      textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
      cursorBrush = SolidColor(accent),
      modifier = Modifier.weight(1f).padding(vertical = 12.dp),
      decorationBox = { inner ->
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
          // The placeholder sits in the same Box under the editable text and disappears as soon as
          // the query is non-empty.
          if (query.isEmpty()) Text(t("lib.search"), fontSize = 14.sp, color = textTertiary)
          inner()
        }
      },
    )
  }
}

// ───────────────── Home shelves ─────────────────

@Composable
fun ShelfTile(
  modifier: Modifier,
  icon: ImageVector,
  title: String,
  count: Int,
  colors: List<Color>,
  onClick: () -> Unit,
) {
  // `clip` comes before `clickable` so the touch ripple is bounded by the rounded corners. The
  // tile width comes from the caller's modifier, and `aspectRatio(1f)` makes the gradient area
  // square.
  Column(
    modifier = modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick),
  ) {
    Box(
      Modifier.fillMaxWidth().aspectRatio(1f)
        .clip(RoundedCornerShape(14.dp))
        .background(Brush.linearGradient(colors)),
      contentAlignment = Alignment.Center,
    ) {
      Icon(icon, null, tint = Color.White.copy(alpha = 0.9f),
        modifier = Modifier.size(34.dp))
    }
    Spacer(Modifier.height(8.dp))
    Text(title, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, color = textPrimary, maxLines = 1)
    Text(songCount(count), fontSize = 11.5.sp, color = textTertiary)
  }
}

@Composable
private fun InstallButton(text: String, primary: Boolean = true, onClick: () -> Unit) {
  // When `primary` is false the button is both greyed and not clickable, so the Installing and
  // Installed variants never run their handlers.
  Row(
    modifier = Modifier.clip(RoundedCornerShape(20.dp))
      .background(if (primary) accent else panel)
      .clickable(enabled = primary, onClick = onClick)
      .padding(horizontal = 14.dp, vertical = 9.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(Icons.Rounded.Download, null, tint = if (primary) onAccent else textTertiary,
      modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    Text(text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold,
      color = if (primary) onAccent else textTertiary)
  }
}

@Composable
private fun RefreshButton(onClick: () -> Unit) {
  Row(
    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(panel)
      .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 7.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Icon(Icons.Rounded.Refresh, null, tint = textSecondary, modifier = Modifier.size(15.dp))
    Spacer(Modifier.width(6.dp))
    Text(t("lib.refresh"), fontSize = 12.sp, color = textSecondary)
  }
}

// ───────────────── Shelf headers ─────────────────

/** The All shelf's tiles; a tapped tile's shelf is handed to [onSelect]. */
@Composable
internal fun LazyItemScope.AllHeader(liked: List<Track>, downloads: List<Track>, local: List<Track>, onSelect: (Shelf) -> Unit) {
  // Local state starts at All and is handed to `LibraryShelvesItem`, whose result is invoked with
  // this item scope. Whenever the value changes to a shelf other than All, the effect forwards it
  // to `onSelect`. That switches the parent's filter away from All and removes this item, so the
  // state starts at All again when the All view returns.
  val shelf = remember { mutableStateOf(Shelf.All) }
  LaunchedEffect(shelf.value) { if (shelf.value != Shelf.All) onSelect(shelf.value) }
  LibraryShelvesItem(liked, downloads, local, shelf)(this)
}

/** Count of liked songs and how many are offline, with one button that installs the rest. */
@Composable
internal fun LikedHeader(liked: List<Track>, ctx: Context) {
  // Nothing is shown for an empty liked list; the caller shows its own empty hint instead.
  if (liked.isEmpty()) return
  // Read from Downloads' own state, so the button follows downloads as they start and land.
  val kept = Downloads.items.mapTo(HashSet()) { it.id }
  // Device-local tracks and tracks already in `Downloads.items` count as offline, and the rest are
  // missing. For example, 10 liked with 2 local and 3 downloaded leaves 5 missing, and the summary
  // shows 5 offline.
  val missing = liked.filter { !it.isLocal && it.id !in kept }
  ShelfSummary("${songCount(liked.size)} · ${liked.size - missing.size} ${t("lib.offline")}") {
    // Order matters here. Any missing track still downloading shows the inert Installing state
    // first, then an empty missing list shows Installed, and otherwise an active button appears.
    // Its label uses the "install all" text only when none of the liked tracks is offline yet.
    when {
      missing.any { Downloads.isDownloading(it.id) } -> InstallButton(t("lib.installing"), primary = false) {}
      missing.isEmpty() -> InstallButton(t("lib.installed"), primary = false) {}
      else -> InstallButton(t(if (missing.size == liked.size) "lib.installAll" else "lib.install")) {
        // The full liked list is passed here, not just the missing subset.
        Downloads.downloadAll(ctx, liked)
      }
    }
  }
}

@Composable
internal fun CachedHeader(downloads: List<Track>) {
  // The Cached summary has no action, so only the count text is shown.
  ShelfSummary("${songCount(downloads.size)} · ${t("lib.offline")}") {}
}

@Composable
internal fun DeviceHeader(local: List<Track>, onRefresh: () -> Unit) {
  ShelfSummary(songCount(local.size)) { RefreshButton(onRefresh) }
}

@Composable
private fun ShelfSummary(text: String, action: @Composable () -> Unit) {
  // The text takes all leftover width, which keeps any action pinned to the end of the row.
  Row(
    Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    Text(text, fontSize = 13.sp, color = textSecondary, modifier = Modifier.weight(1f))
    action()
  }
}

@Composable
internal fun PermissionRequest(onGrant: () -> Unit) {
  DeviceNotice(t("lib.ownFiles"), t("lib.ownFilesBody")) {
    Text(
      t("lib.allowAccess"), fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = onAccent,
      modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(accent).clickable(onClick = onGrant)
        .padding(horizontal = 16.dp, vertical = 9.dp),
    )
  }
}

@Composable
internal fun NoLocalTracks(onRefresh: () -> Unit) {
  DeviceNotice(t("lib.noFiles"), t("lib.noFilesBody")) { RefreshButton(onRefresh) }
}

@Composable
private fun DeviceNotice(title: String, body: String, action: @Composable () -> Unit) {
  // The outer padding spaces the card from its neighbours, and the inner padding applies after
  // clipping, so it sits inside the rounded background.
  Column(
    Modifier.fillMaxWidth().padding(8.dp).clip(RoundedCornerShape(14.dp)).background(elevated).padding(16.dp),
  ) {
    Icon(Icons.Rounded.Folder, null, tint = textSecondary, modifier = Modifier.size(28.dp))
    Spacer(Modifier.height(10.dp))
    Text(title, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = textPrimary)
    Spacer(Modifier.height(4.dp))
    Text(body, fontSize = 13.sp, color = textSecondary)
    Spacer(Modifier.height(12.dp))
    action()
  }
}
