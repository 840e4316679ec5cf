/*
 * Packages the library screen's track lists, state holders, callbacks and import launcher into one
 * object usable as a LazyListScope builder. When the lazy list runs it, invoke hands every stored
 * value, plus the receiving scope, to libraryScreenContent, which emits the items.
 */
package com.dalnero.mobile.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.dalnero.mobile.data.Track

/** Builds the lazy list content of LibraryScreen. */
internal class LibraryScreenLazyListContent(
  private val liked: List<Track>,
  private val downloads: List<Track>,
  private val local: List<Track>,
  private val recent: List<Track>,
  private val shelfState: MutableState<Shelf>,
  private val queryState: MutableState<String>,
  private val query: String,
  private val onPlay: (List<Track>, Int) -> Unit,
  private val likedIds: HashSet<String>,
  private val onToggleLike: (Track) -> Unit,
  private val context: Context,
  private val onAction: (Track) -> Unit,
  private val importingState: MutableState<Boolean>,
  private val launcher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) : (LazyListScope) -> Unit {
  /**
   * query is a plain String fixed when this object was built, while the MutableState holders let
   * libraryScreenContent read and change current values at run time.
   */
  override fun invoke(scope: LazyListScope) {
    libraryScreenContent(
      liked = liked,
      downloads = downloads,
      local = local,
      recent = recent,
      shelfState = shelfState,
      queryState = queryState,
      query = query,
      onPlay = onPlay,
      likedIds = likedIds,
      onToggleLike = onToggleLike,
      context = context,
      onAction = onAction,
      importingState = importingState,
      launcher = launcher,
      scope = scope,
    )
  }
}
