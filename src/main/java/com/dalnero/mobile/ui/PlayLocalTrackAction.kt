/*
 * Starts playback of one on-device track, queuing visible(queryState, local).
 */
package com.dalnero.mobile.ui

import androidx.compose.runtime.MutableState
import com.dalnero.mobile.data.Track

/** Plays [track] from the visible on-device tracks. */
internal class PlayLocalTrackAction(
  private val onPlay: (List<Track>, Int) -> Unit,
  private val local: List<Track>,
  private val track: Track,
  private val queryState: MutableState<String>,
) : () -> Unit {
  override fun invoke() {
    // indexOf returns -1 when track is absent from that list.
    onPlay(visible(queryState, local), visible(queryState, local).indexOf(track))
  }
}
