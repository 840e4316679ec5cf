/*
 * Draws one lazy-list item: a full-width row of three equal tiles for liked, cached and on-device
 * tracks, each showing its list's size. Tapping a tile writes the matching Shelf value into the
 * shared shelfState, so anything reading that state switches shelf.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalnero.mobile.data.Track

/** Row of shelf tiles for liked, cached and on-device tracks. */
internal class LibraryShelvesItem(
  private val liked: List<Track>,
  private val downloads: List<Track>,
  private val local: List<Track>,
  private val shelfState: MutableState<Shelf>,
) : @Composable ((LazyItemScope) -> Unit) {
  @Composable
  override fun invoke(itemScope: LazyItemScope) {
    // Each tile has weight 1, so the width left after the two 12 dp gaps is split into three equal
    // parts.
    Row(
      modifier = Modifier.fillMaxWidth().padding(8.dp, 8.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      // The click lambda is remembered without keys, so the same lambda is reused across
      // recompositions and the tile gets a stable callback.
      ShelfTile(
        Modifier.weight(1f),
        Icons.Rounded.Favorite,
        t("lib.likedSongs"),
        liked.size,
        LIKED_COLORS,
        remember { { shelfState.value = Shelf.Liked } },
      )
      ShelfTile(
        Modifier.weight(1f),
        Icons.Rounded.History,
        t("lib.cachedSongs"),
        downloads.size,
        CACHED_COLORS,
        remember { { shelfState.value = Shelf.Cached } },
      )
      ShelfTile(
        Modifier.weight(1f),
        Icons.Rounded.Folder,
        t("lib.onDevice"),
        local.size,
        DEVICE_COLORS,
        remember { { shelfState.value = Shelf.Device } },
      )
    }
  }
}
