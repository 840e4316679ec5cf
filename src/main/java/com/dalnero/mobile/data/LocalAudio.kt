package com.dalnero.mobile.data

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateListOf

/**
 * Music files on this device, read from the MediaStore. Each one is a [Track] with source
 * "local" whose id is its content URI, which playback opens directly.
 */
object LocalAudio {
    val items = mutableStateListOf<Track>()

    /** The audio-read permission for the running SDK. */
    fun permission(): String =
        if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_AUDIO
        else Manifest.permission.READ_EXTERNAL_STORAGE

    fun hasPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(permission()) == PackageManager.PERMISSION_GRANTED

    /** Rescans the MediaStore's music and replaces [items]; without the permission it does nothing. */
    fun refresh(ctx: Context) {
        if (!hasPermission(ctx)) return
        val base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
        val columns = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION,
        )
        val found = ArrayList<Track>()
        try {
            ctx.contentResolver.query(
                base, columns, "${MediaStore.Audio.Media.IS_MUSIC} != ?", arrayOf("0"),
                "${MediaStore.Audio.Media.TITLE} COLLATE NOCASE ASC",
            )?.use { c ->
                while (c.moveToNext()) {
                    val uri = ContentUris.withAppendedId(base, c.getLong(0))
                    found += Track(
                        id = uri.toString(),
                        title = c.getString(1) ?: "",
                        artist = c.getString(2)?.takeIf { it != MediaStore.UNKNOWN_STRING } ?: "",
                        album = c.getString(3) ?: "",
                        durationSec = (c.getLong(4) / 1000).toInt(),
                        artUrl = null,
                        source = SOURCE_LOCAL,
                    )
                }
            }
        } catch (_: Exception) {
            // An unreadable store leaves the list as it was.
            return
        }
        items.clear()
        items.addAll(found)
    }
}
