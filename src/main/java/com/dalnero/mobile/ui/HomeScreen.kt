/*
 * Renders the home feed as a single vertical lazy list whose sections appear or disappear
 * depending on which input lists are empty: a header over a drawn backdrop, the item from
 * HomeScreenEditTasteItem, mixes, charts, saved albums and recently played tracks. HomeScreen
 * holds no state of its own beyond remembered derivations of its inputs, so every tap is reported
 * upward through onPlay, onToggleLike or onRefreshMixes, and the screen changes only when the
 * caller passes new lists. SquareCard and TasteMixCard draw the cards inside the horizontal rows,
 * and TasteMixCard takes its gradient from MIX_COLORS by position. WaveBackdrop paints the header
 * background on a Canvas.
 */
package com.dalnero.mobile.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalnero.mobile.data.GenreMix
import com.dalnero.mobile.data.SavedAlbum
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.ui.theme.Palette
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.bg
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import kotlin.math.sqrt

/**
 * onPlay always receives a whole queue plus a start index into it, never a single track, so every
 * section passes the list it displays together with the tapped position.
 */
@Composable
fun HomeScreen(
    liked: List<Track>,
    recent: List<Track>,
    downloads: List<Track>,
    local: List<Track>,
    currentId: String?,
    mixes: List<GenreMix> = emptyList(),
    mixesLoading: Boolean = false,
    charts: List<Pair<Track, Int>> = emptyList(),
    albums: List<SavedAlbum> = emptyList(),
    onRefreshMixes: () -> Unit = {},
    onPlay: (List<Track>, Int) -> Unit,
    onToggleLike: (Track) -> Unit,
) {
    // Every known track once, recent ones first.
    val all = remember(liked, recent, downloads, local) {
        (recent + liked + downloads + local).distinctBy { it.id }
    }
    // A HashSet keyed on id gives each recent row a constant-time liked check; it is rebuilt only
    // when the liked list instance changes, not on every recomposition.
    val likedIds = remember(liked) { liked.mapTo(HashSet()) { it.id } }

    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(bottom = 12.dp)) {
        item {
            Box(Modifier.fillMaxWidth().height(160.dp)) {
                WaveBackdrop(Modifier.matchParentSize())
                Column(Modifier.align(Alignment.BottomStart).padding(20.dp)) {
                    Text("Home", color = textPrimary, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "${all.size} tracks · shuffle",
                        Modifier.clickable(enabled = all.isNotEmpty()) { onPlay(all.shuffled(), 0) },
                        color = textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
        }

        // The item's content lambda comes from the HomeScreenEditTasteItem object, which is built
        // with the same refresh callback as the mixes section.
        item(content = HomeScreenEditTasteItem(onRefreshMixes).content)

        // Three cases: no mixes and not loading shows a prompt; otherwise the header is shown, and
        // below it either a loading line (while loading with no mixes yet) or the card row. When
        // mixes already exist and a refresh is loading, the old cards stay visible.
        if (mixes.isEmpty() && !mixesLoading) {
            item {
                Column(Modifier.fillMaxWidth().padding(20.dp)) {
                    Text("No mixes yet", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(6.dp))
                    Text("Build mixes", Modifier.clickable(onClick = onRefreshMixes), color = accent, fontSize = 13.sp)
                }
            }
        } else {
            item {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Your mixes", Modifier.weight(1f), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    Text("Refresh", Modifier.clickable(onClick = onRefreshMixes), color = accent, fontSize = 13.sp)
                }
            }
            item {
                if (mixesLoading && mixes.isEmpty()) {
                    Text("Building your mixes…", Modifier.padding(horizontal = 20.dp), color = textSecondary, fontSize = 13.sp)
                } else {
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 20.dp),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The index is passed so that each card gets its gradient and its "MIX n"
                        // label from its position in the row.
                        itemsIndexed(mixes) { index, mix ->
                            TasteMixCard(mix, index) { onPlay(mix.tracks, 0) }
                        }
                    }
                }
            }
        }

        // This hint depends only on the track lists, so it can appear even while mix cards are
        // shown.
        if (all.isEmpty()) item {
            Text(
                "Play some music to fill your home screen.",
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )
        }

        if (charts.isNotEmpty()) {
            item {
                Text(
                    "Charts",
                    Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each Pair is destructured into a track and its rank, and the rank becomes
                    // the badge text. A tap rebuilds the queue of chart tracks without ranks, so
                    // index stays aligned with the tapped card.
                    itemsIndexed(charts) { index, (track, rank) ->
                        SquareCard(track.title, track.artist, track, "#$rank") {
                            onPlay(charts.map { it.first }, index)
                        }
                    }
                }
            }
        }

        if (albums.isNotEmpty()) {
            item {
                Text(
                    "Saved albums",
                    Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            item {
                LazyRow(
                    contentPadding = PaddingValues(horizontal = 20.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    items(albums) { album ->
                        val tracks = album.tracks
                        // An album with no tracks draws nothing, because tracks.first() would
                        // throw on an empty list.
                        if (tracks.isNotEmpty()) {
                            SquareCard(album.name, album.artist, tracks.first()) { onPlay(tracks, 0) }
                        }
                    }
                }
            }
        }

        item {
            Text(
                "Recently played",
                Modifier.padding(start = 20.dp, end = 20.dp, top = 20.dp, bottom = 10.dp),
                color = textPrimary,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The "Recently played" header above is always emitted; only this placeholder depends on
        // recent being empty.
        if (recent.isEmpty()) item {
            Text(
                "Nothing played yet.",
                Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = textSecondary,
                fontSize = 13.sp,
            )
        }
        // Only the first 30 tracks get rows, but a tap hands the full recent list to onPlay, so
        // playback can continue past the visible rows. The start position is found with indexOf
        // when the row is tapped.
        items(recent.take(30)) { track ->
            val isLiked = track.id in likedIds
            Row(
                Modifier.fillMaxWidth().clickable { onPlay(recent, recent.indexOf(track)) }.padding(horizontal = 20.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Artwork(rememberCover(track, 96), 44.dp, 8.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    // The track matching currentId is tinted with the accent colour; a null
                    // currentId matches no row.
                    Text(track.title, color = if (track.id == currentId) accent else textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(track.artist, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                // The heart's filled or empty state comes from likedIds, so it changes only after
                // the caller passes an updated liked list in response to onToggleLike.
                Text(
                    if (isLiked) "♥" else "♡",
                    Modifier.clickable { onToggleLike(track) }.padding(8.dp),
                    color = if (isLiked) accent else textSecondary,
                    fontSize = 18.sp,
                )
            }
        }
    }
}
/**
 * SquareCard draws a fixed 138 dp wide card whose artwork comes from track, while the text lines
 * come from title and subtitle, so an album can show its own name over its first track's cover.
 */
@Composable
private fun SquareCard(title: String, subtitle: String, track: Track, badge: String? = null, onClick: () -> Unit) {
    Column(Modifier.width(138.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        Box {
            Artwork(rememberCover(track, 276), 138.dp, 14.dp)
            // The order of the modifiers matters: the first padding insets the pill from the
            // corner, clip and background draw the translucent black pill, and the second padding
            // spaces the text inside it.
            if (badge != null) Text(badge, Modifier.align(Alignment.TopEnd).padding(7.dp).clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.55f)).padding(horizontal = 6.dp, vertical = 2.dp), color = Color.White, fontSize = 10.5.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(8.dp))
        Text(title, color = textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = textSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
/**
 * WaveBackdrop fills the header with the background colour, two radial accent glows, a dot grid
 * that strengthens near the main glow, and a left-to-right fade back to the background.
 */
@Composable
private fun WaveBackdrop(modifier: Modifier = Modifier) {
    val accentColor = accent
    val dark = Palette.dark
    val bgColor = bg
    // The theme values are copied into locals and used as remember keys, so the draw lambda is
    // rebuilt only when the accent, background or dark flag changes, and Canvas otherwise gets the
    // same lambda instance.
    val draw: DrawScope.() -> Unit = remember(bgColor, accentColor, dark) {
        {
            val w = size.width; val h = size.height
            drawRect(bgColor)

            // Large accent glow on the right side.
            val cx = w * 0.78f
            val cy = h * 0.42f
            // Sizes are fractions of the height, so the look scales with the box. For h = 400 px
            // the glow radius is 500 px, which reaches beyond the top and bottom edges so the
            // gradient never ends in a visible rim.
            val nebulaR = h * 1.25f
            val glow = accentColor.copy(alpha = if (dark) 0.55f else 0.45f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(glow, Color.Transparent),
                    center = Offset(cx, cy),
                    radius = nebulaR,
                ),
                radius = nebulaR,
                center = Offset(cx, cy),
            )
            // Weaker glow at the lower left.
            val lowerGlow = accentColor.copy(alpha = if (dark) 0.3f else 0.2f)
            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(lowerGlow, Color.Transparent),
                    center = Offset(w * 0.08f, h * 1.00f),
                    radius = h,
                ),
                radius = h,
                center = Offset(w * 0.08f, h * 1.00f),
            )
            // Dot grid whose dots grow and fade in towards the main glow.
            val step = 10.dp.toPx()
            val dotColor = if (dark) Color.White else Color.Black
            // Starting at half a step centres each dot in its grid cell instead of placing dots on
            // the top and left edges.
            var y = step / 2
            while (y < h) {
                var x = step / 2
                while (x < w) {
                    val dx = x - cx
                    val dy = y - cy
                    val dist = sqrt(dx * dx + dy * dy)
                    // m falls linearly from 1 at the glow centre to 0 at 1.05·h away. With h = 400
                    // px and a dot 210 px from the centre, m = 1 − 210/420 = 0.5, so in dark mode
                    // alpha = 0.30 × 0.25 = 0.075 and radius = 0.22 × step.
                    val m = (1f - dist / (h * 1.05f)).coerceIn(0f, 1f)
                    // Dots with m of 0.05 or less, beyond about 0.9975·h from the centre, are
                    // skipped, which saves drawing calls for dots that would be almost invisible.
                    if (m > 0.05f) {
                        drawCircle(
                            color = dotColor.copy(alpha = (if (dark) 0.30f else 0.16f) * m * m),
                            radius = step * (0.12f + 0.20f * m),
                            center = Offset(x, y),
                        )
                    }
                    x += step
                }
                y += step
            }
            // Fade back into the background towards the left edge.
            drawRect(
                brush = Brush.horizontalGradient(
                    colors = listOf(bgColor, Color.Transparent),
                    startX = 0f,
                    endX = w * 0.9f,
                ),
            )
        }
    }
    // Canvas calls the remembered lambda on every draw pass, so the nested dot loop runs on each
    // redraw.
    Canvas(modifier = modifier, onDraw = draw)
}

/**
 * TasteMixCard draws a 150 dp square gradient tile with a numbered label and the genre name, and
 * below it the genre name again plus a short artist summary of the mix.
 */
@Composable
internal fun TasteMixCard(mix:GenreMix, index: Int, onClick:()->Unit){
    // The modulo makes the gradients repeat: with six pairs, index 7 uses MIX_COLORS[1], while its
    // label still reads "MIX 8".
    val colors = MIX_COLORS[index % MIX_COLORS.size]
    Column(Modifier.width(150.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick)) {
        Box(
            Modifier.size(150.dp).clip(RoundedCornerShape(16.dp)).background(Brush.linearGradient(colors)),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("MIX ${index + 1}", color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp, letterSpacing = 2.sp)
                Spacer(Modifier.height(6.dp))
                Text(mix.genre.label, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.padding(horizontal = 10.dp))
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(mix.genre.label, color = textPrimary, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Up to three distinct artists; tracks without an artist fall back to their title.
        val arts = mix.tracks.map { it.artist.ifEmpty { it.title } }.distinct().take(3).joinToString(", ")
        // distinct() runs before take(3), so repeated artists use no slots; a mix of tracks by X,
        // X, Y, Z, W shows "X, Y, Z".
        Text(arts, color = textSecondary, fontSize = 11.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Gradient pairs for the mix cards, picked by card index.
private val MIX_COLORS = listOf(
    listOf(Color(0xFF343434), Color(0xFF0E0E0E)),
    listOf(Color(0xFF3B2A5C), Color(0xFF141026)),
    listOf(Color(0xFF4A2C16), Color(0xFF1C1208)),
    listOf(Color(0xFF17403A), Color(0xFF0A1C19)),
    listOf(Color(0xFF2B2B58), Color(0xFF10101F)),
    listOf(Color(0xFF4A2530), Color(0xFF1D0E12)),
)
