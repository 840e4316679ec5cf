package com.dalnero.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import com.dalnero.mobile.data.LocalAudio
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.playback.Playback

/** The library search filter: title, artist and album joined by spaces, case ignored; a blank query keeps [list]. */
internal fun visible(queryState: MutableState<String>, list: List<Track>): List<Track> {
  val q = queryState.value.trim()
  if (q.isEmpty()) return list
  return list.filter { t -> (t.title + " " + t.artist + " " + t.album).contains(q, ignoreCase = true) }
}

/** Plays a track from the visible liked tracks, or the visible offline copies: the same action as on the recent list. */
internal typealias LikedTrackPlay = PlayRecentTrackAction
internal typealias DownloadTrackPlay = PlayRecentTrackAction

/** A liked row's trailing heart: every row is liked, so a tap unlikes. */
internal class LikedRowContent(private val track: Track, private val onToggleLike: (Track) -> Unit) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) =
    compose(composer) { HeartButton(true) { onToggleLike(track) } }
}

/** An offline row's trailing button, which removes the copy. */
internal class DownloadRowContent(private val onRemoveDownload: (Track) -> Unit, private val track: Track) : (Composer, Int) -> Unit {
  override fun invoke(composer: Composer, changed: Int) =
    compose(composer) { IconButton(onClick = { onRemoveDownload(track) }, content = LibraryScreenComposables.removeDownloadIcon) }
}

/**
 * The library list for the selected shelf, rows filtered by the live query; [onAction] removes an
 * offline copy.
 */
internal fun libraryScreenContent(
  liked: List<Track>,
  downloads: List<Track>,
  local: List<Track>,
  recent: List<Track>,
  shelfState: MutableState<Shelf>,
  queryState: MutableState<String>,
  query: String,
  onPlay: (List<Track>, Int) -> Unit,
  likedIds: HashSet<String>,
  onToggleLike: (Track) -> Unit,
  context: Context,
  onAction: (Track) -> Unit,
  importingState: MutableState<Boolean>,
  launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
  scope: LazyListScope,
) {
  val playing = Playback.current?.id
  scope.item(content = LibraryScreenComposables.header)
  when (shelfState.value) {
    Shelf.All -> {
      scope.item { LibraryShelvesItem(liked, downloads, local, shelfState)(this) }
      scope.item { SectionLabel(t("lib.recent")) }
      if (recent.isEmpty()) scope.item { EmptyHint(t("lib.emptyRecent")) }
      val vis = visible(queryState, recent)
      scope.items(vis.size, RecentItemKey(Track::id, vis), RecentItemContentType(NullRecentItemType, vis)) { i ->
        RecentItemContent(vis, playing, onPlay, recent, queryState, likedIds, onToggleLike)(this, i, currentComposer, 0)
      }
    }
    Shelf.Liked -> {
      scope.item { LikedHeader(liked, context) }
      if (liked.isEmpty()) scope.item(content = LibraryScreenComposables.emptyLiked)
      val vis = visible(queryState, liked)
      scope.items(vis.size, LikedItemKey(Track::id, vis), LikedItemContentType(LibraryScreenItemContentType, vis)) { i ->
        LikedItemContent(vis, playing, onPlay, liked, queryState, onToggleLike)(this, i, currentComposer, 0)
      }
    }
    Shelf.Cached -> {
      scope.item { CachedHeader(downloads) }
      if (downloads.isEmpty()) scope.item(content = LibraryScreenComposables.emptyCached)
      val vis = visible(queryState, downloads)
      scope.items(vis.size, null, DownloadItemContentType(NullDownloadItemType, vis)) { i ->
        DownloadItemContent(vis, playing, onPlay, downloads, queryState, onAction)(this, i, currentComposer, 0)
      }
    }
    Shelf.Device -> {
      scope.item(content = LibraryScreenComposables.onDeviceTitle)
      if (local.isEmpty()) {
        scope.item { NoLocalTracks(onRefresh = { LocalAudio.refresh(context) }) }
      } else {
        scope.item { DeviceHeader(local, onRefresh = { LocalAudio.refresh(context) }) }
        val vis = visible(queryState, local)
        scope.items(vis.size, LocalItemKey(Track::id, vis), LocalItemContentType(LibraryScreenItemContentType, vis)) { i ->
          LocalItemContent(vis, playing, onPlay, local, queryState, likedIds, onToggleLike)(this, i, currentComposer, 0)
        }
      }
    }
  }
  scope.item(content = LibraryScreenComposables.bottomSpacer)
}
