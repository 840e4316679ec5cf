package com.dalnero.mobile.ui

import com.dalnero.mobile.data.Track

/** Toggles the like state of [track]. */
internal class ToggleRecentLikeAction(
  private val onToggleLike: (Track) -> Unit,
  private val track: Track,
) : () -> Unit {
  override fun invoke() {
    // Passes the track captured at construction, with no filtering.
    onToggleLike(track)
  }
}
