/*
 * Supplies a lazy-list item whose content is a horizontally scrolling row. The row holds one card
 * per mix, followed by a spinner while loading is flagged.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.dalnero.mobile.data.GenreMix
import com.dalnero.mobile.data.Track

// Horizontal row of taste mixes, followed by a loading item while mixes are still loading.
internal class HomeScreenTasteRowItem(
    private val tasteMixes: List<GenreMix>,
    private val onPlay: (List<Track>, Int) -> Unit,
    private val tasteLoading: Boolean
) {

    /**
     * Using 12dp for both the content padding and the spacing gives equal gaps at both edges and
     * between cards.
     */
    val content: @Composable LazyItemScope.() -> Unit = {
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tapping a card plays that mix's tracks from position 0. The card index is passed to
            // TasteMixCard separately.
            itemsIndexed(tasteMixes) { index, mix ->
                TasteMixCard(mix, index, { onPlay(mix.tracks, 0) })
            }
            // The spinner is added after the existing cards, so loaded mixes stay visible. With an
            // empty list and loading set, the row shows only the spinner.
            if (tasteLoading) {
                item {
                    CircularProgressIndicator()
                }
            }
        }
    }
}
