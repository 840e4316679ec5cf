// Stand-in for the device's MediaStore (the "media" authority): lists the audio files of one folder
// as MediaStore.Audio rows and opens them by content://media/external/audio/media/<id>.
package com.dalnero.mobile.host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import android.provider.MediaStore.UNKNOWN_STRING
import java.io.File
import java.io.FileNotFoundException
import javax.sound.sampled.AudioSystem
import org.robolectric.Robolectric

class MediaStoreProvider : ContentProvider() {
    companion object {
        @Volatile var folder: File? = null
        private val AUDIO = setOf("mp3", "m4a", "aac", "wav", "ogg", "opus", "flac")

        /** Points the stand-in at [dir] and registers it for the "media" authority. */
        fun register(dir: File): MediaStoreProvider {
            folder = dir
            return Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        }
    }

    // Row ids are 1-based positions in the folder's name order.
    private fun files(): List<File> = folder?.listFiles()
        ?.filter { it.isFile && it.extension.lowercase() in AUDIO }?.sortedBy { it.name } ?: emptyList()

    override fun onCreate() = true

    /** Every file is music; "Artist - Title.ext" names give both, otherwise the name is the title. */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        // The selection, its arguments and the sort order are ignored, so every file matches in
        // name order, while the real MediaStore filters and sorts the rows.
        val cols = projection ?: arrayOf(Media._ID, Media.TITLE, Media.ARTIST, Media.ALBUM, Media.DURATION, Media.IS_MUSIC, Media.DATA)
        val cursor = MatrixCursor(cols)
        val only = uri.lastPathSegment?.toLongOrNull()
        files().forEachIndexed { i, f ->
            val id = i + 1L
            if (only != null && only != id) return@forEachIndexed
            val parts = f.nameWithoutExtension.split(" - ", limit = 2)
            val row = mapOf(
                Media._ID to id, Media.TITLE to parts.last(), Media.ARTIST to (if (parts.size == 2) parts[0] else UNKNOWN_STRING),
                Media.ALBUM to (f.parentFile?.name ?: ""), Media.DURATION to durationMs(f), Media.IS_MUSIC to 1,
                Media.DATA to f.path, Media.DISPLAY_NAME to f.name, Media.SIZE to f.length(), Media.MIME_TYPE to getType(uri),
            )
            cursor.addRow(cols.map { row[it] })
        }
        return cursor
    }

    private fun durationMs(f: File): Long = try {
        AudioSystem.getAudioFileFormat(f).let { (it.frameLength / it.format.frameRate * 1000).toLong() }
    } catch (_: Exception) { 0L }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = files().getOrNull(ContentUris.parseId(uri).toInt() - 1) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun getType(uri: Uri): String = "audio/*"
    /**
     * Insert, update and delete all throw here, while the real MediaStore lets apps that have the
     * needed access add, change and remove rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("read-only")
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("read-only")
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("read-only")
}
