package com.dalnero.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.DownloadDone
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Track
import com.dalnero.mobile.ui.theme.accent
import com.dalnero.mobile.ui.theme.danger
import com.dalnero.mobile.ui.theme.elevated
import com.dalnero.mobile.ui.theme.onAccent
import com.dalnero.mobile.ui.theme.stroke
import com.dalnero.mobile.ui.theme.textPrimary
import com.dalnero.mobile.ui.theme.textSecondary
import com.dalnero.mobile.ui.theme.textTertiary

// Pieces every screen shares: track rows, covers, hearts, download controls, headers and chips.

// The default like callback: a row given no other shows no heart.
private val NoLike: (Track) -> Unit = {}

/**
 * One track: cover, title and artist, highlighted while it plays. The end of the row holds
 * [trailing] when given, else the download/remove slot when [downloadLabel] names it, else a heart
 * when [onLike] is set.
 */
@Composable
internal fun TrackRow(
    track: Track,
    isPlaying: Boolean = false,
    onClick: () -> Unit = {},
    onLike: (Track) -> Unit = NoLike,
    onDownload: () -> Unit = {},
    isLiked: Boolean = false,
    downloaded: Boolean = false,
    downloadLabel: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(if (isPlaying) accent.copy(alpha = 0.12f) else Color.Transparent)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Artwork(rememberCover(track, 96), 44.dp, 8.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(track.title, color = if (isPlaying) accent else textPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(track.artist, color = textSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        when {
            trailing != null -> trailing()
            downloadLabel != null -> IconButton(onClick = onDownload) {
                Icon(if (downloaded) Icons.Rounded.Delete else Icons.Rounded.Download, downloadLabel, Modifier.size(18.dp), tint = textTertiary)
            }
            onLike !== NoLike -> HeartButton(isLiked) { onLike(track) }
        }
    }
}

/** A cover image on a tinted box, so a missing or loading cover still keeps its place. */
@Composable
internal fun Artwork(model: Any?, size: Dp, corner: Dp) {
    Box(Modifier.size(size).clip(RoundedCornerShape(corner)).background(elevated)) {
        if (model != null) {
            AsyncImage(model = model, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** The track's cover URL at [px] pixels. */
@Composable
internal fun rememberCover(track: Track, px: Int): String? = remember(track.id, px) { track.art(px) }

@Composable
internal fun HeartButton(isLiked: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Icon(
            if (isLiked) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
            contentDescription = if (isLiked) "Unlike" else "Like",
            modifier = Modifier.size(20.dp),
            tint = if (isLiked) accent else textSecondary,
        )
    }
}

/** The end of a search result: the arrow that keeps the track offline. */
@Composable
internal fun TrackTrailing(track: Track) {
    DownloadButton(track, buttonSize = 36.dp, iconSize = 18.dp)
}

/**
 * Starts a download of [track]; shows its progress while it runs, its error when it failed (a tap
 * retries) and a check once the track is kept.
 */
@Composable
internal fun DownloadButton(track: Track, buttonSize: Dp, iconSize: Dp) {
    val ctx = LocalContext.current
    // isDownloaded reads a plain map: reading the state list makes a finished download recompose.
    Downloads.items.size
    val kept = Downloads.isDownloaded(track.id)
    val progress = Downloads.progress[track.id]
    val error = Downloads.errors[track.id]
    Box(
        Modifier.size(buttonSize).clip(CircleShape)
            .clickable(enabled = !kept && progress == null) { Downloads.download(ctx, track) },
        contentAlignment = Alignment.Center,
    ) {
        when {
            progress != null -> CircularProgressIndicator(
                progress = { progress }, modifier = Modifier.size(iconSize), color = accent, strokeWidth = 2.dp, trackColor = stroke,
            )
            kept -> Icon(Icons.Rounded.DownloadDone, "Downloaded", Modifier.size(iconSize), tint = accent)
            error != null -> Icon(Icons.Rounded.ErrorOutline, error, Modifier.size(iconSize), tint = danger)
            else -> Icon(Icons.Rounded.Download, "Download", Modifier.size(iconSize), tint = textSecondary)
        }
    }
}

/** A quiet line in place of an empty list. */
@Composable
internal fun EmptyHint(text: String) {
    Text(text, Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp), color = textSecondary, fontSize = 13.sp)
}

@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 12.dp, end = 12.dp, top = 16.dp, bottom = 6.dp),
        color = textTertiary,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.4.sp,
    )
}

@Composable
internal fun SectionLabel(text: String) = SectionTitle(text)

/** The library's large title. */
@Composable
internal fun LibraryHeader() {
    Text(
        t("lib.title"),
        fontSize = 30.sp, fontWeight = FontWeight.Bold, color = textPrimary,
        modifier = Modifier.padding(start = 12.dp, top = 10.dp, bottom = 12.dp),
    )
}

/** One filter chip: filled with the accent when selected, tonal otherwise. */
@Composable
internal fun FilterChipBar(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        text = label,
        color = if (selected) onAccent else textSecondary,
        fontSize = 12.5.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(if (selected) accent else elevated)
            .clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

internal fun Shelf.label(): String = t(key)
