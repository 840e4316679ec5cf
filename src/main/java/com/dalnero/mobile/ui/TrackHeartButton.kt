/*
 * Shows HeartButton filled when the track's id is in likedIds.
 */
package com.dalnero.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.dalnero.mobile.data.Track

/** Like toggle for a track row. */
internal class TrackHeartButton(
  private val likedIds: HashSet<String>,
  private val track: Track,
  private val onToggleLike: (Track) -> Unit,
) : @Composable (() -> Unit) {
  @Composable
  override fun invoke() {
    val isLiked = likedIds.contains(track.id)
    // Keyed on onToggleLike and track, so the callback is rebuilt only when either changes.
    val onClick = remember(onToggleLike, track) { { onToggleLike(track) } }
    HeartButton(isLiked, onClick)
  }
}
