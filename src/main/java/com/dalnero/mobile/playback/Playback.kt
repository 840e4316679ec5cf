/*
 * Keeps one MediaController connected to PlayerService and copies its state into Compose state for
 * the UI. init starts the connection asynchronously, and when it succeeds the controller's
 * listener calls refresh for each batch of player events. refresh copies the playing, shuffle,
 * repeat, buffering, duration and position values into observable fields and maps the current
 * media id back to a Track in queue. play replaces the queue; if no controller is connected yet,
 * it stores the start as pendingPlay for init's callback to run. refresh also starts a background
 * stream lookup for the track after the current one.
 */
package com.dalnero.mobile.playback

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Innertube
import com.dalnero.mobile.data.SOURCE_SOUNDCLOUD
import com.dalnero.mobile.data.SoundCloud
import com.dalnero.mobile.data.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Main-process handle to the playback service. Remembers a play request made while the
 * controller connection is still settling so a tap on Play always reaches the player.
 */
object Playback {
    /**
     * Null until the connection built in init succeeds; every command method below does nothing
     * while it is null.
     */
    var controller: MediaController? by mutableStateOf(null)
        private set
    /**
     * Set before the connection attempt and reset only on failure, so repeated init calls during
     * connection do not build a second controller.
     */
    private var started = false
    /**
     * Holds at most one deferred start; a later play before connection replaces it, so only the
     * newest request runs.
     */
    private var pendingPlay: (() -> Unit)? = null

    // reactive state
    var isPlaying by mutableStateOf(false)
        private set
    /**
     * Set at once by play, then kept in step with the controller's media id by refresh.
     */
    var current: Track? by mutableStateOf(null)
        private set
    /**
     * The Track list behind the controller's media items; refresh finds tracks here by id, so ids
     * must equal the mediaId set in toMediaItem.
     */
    var queue: List<Track> by mutableStateOf(emptyList())
        private set
    var positionMs by mutableStateOf(0L)
        private set
    var durationMs by mutableStateOf(0L)
        private set
    var buffering by mutableStateOf(false)
        private set
    var shuffle by mutableStateOf(false)
        private set
    var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
        private set
    var errorMessage: String? by mutableStateOf(null)

    // Used to prefetch the next track's stream URL in the background.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Id of the track whose successor was last prefetched, so repeated refresh calls for the same
     * track start no new lookup.
     */
    private var prefetchedFor: String? = null

    fun init(context: Context) {
        // Only the first call builds a controller; later calls return here unless that
        // connection failed.
        if (started) return
        started = true
        val app = context.applicationContext
        val token = SessionToken(app, ComponentName(app, PlayerService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        future.addListener(
            {
                // The listener runs after the future completes, so get() returns at once. A
                // failure leaves controller null and any pending play queued; the next init
                // connects again.
                runCatching { future.get() }.onSuccess { c ->
                    controller = c
                    c.addListener(listener)
                    refresh()
                    // Runs only after controller is assigned, because start reads controller and
                    // returns false while it is null.
                    pendingPlay?.invoke()
                    pendingPlay = null
                }.onFailure { started = false }
            },
            ContextCompat.getMainExecutor(app)
        )
    }

    private val listener = object : Player.Listener {
        // Called once per batch of events rather than once per event, so a single refresh covers
        // several changes.
        override fun onEvents(player: Player, events: Player.Events) = refresh()
        override fun onPlayerError(error: PlaybackException) {
            errorMessage = "Could not play this track"
        }
    }

    fun refresh() {
        val c = controller ?: return
        isPlaying = c.isPlaying
        shuffle = c.shuffleModeEnabled
        repeatMode = c.repeatMode
        buffering = c.playbackState == Player.STATE_BUFFERING
        // An unknown duration is reported as a negative constant, so it shows as 0 here.
        durationMs = c.duration.takeIf { it > 0 } ?: 0L
        positionMs = c.currentPosition.coerceAtLeast(0L)
        // With no current item, current keeps its old value and nothing is prefetched.
        val id = c.currentMediaItem?.mediaId ?: return
        queue.firstOrNull { it.id == id }?.let { current = it }
        prefetchNext(id)
    }

    /** When the current track changes, warm the next remote track's stream URL. */
    private fun prefetchNext(currentId: String) {
        if (prefetchedFor == currentId) return
        prefetchedFor = currentId
        val idx = queue.indexOfFirst { it.id == currentId }
        // After the last track getOrNull returns null; e.g. with 3 tracks and idx 2, getOrNull(3)
        // is null and nothing is prefetched.
        val next = queue.getOrNull(idx + 1) ?: return
        // Local and downloaded tracks play from disk in toMediaItem, so they need no stream URL.
        if (next.isLocal || Downloads.isDownloaded(next.id)) return
        scope.launch {
            // The result is discarded and any failure swallowed; when playback reaches the track,
            // PlayerService's resolving data source looks the URL up again.
            runCatching {
                if (next.source == SOURCE_SOUNDCLOUD) SoundCloud.resolveStream(next.id, false)
                else Innertube.resolveAudioUrl(next.id)
            }
        }
    }

    /** Replace the queue with [tracks] and start playback at [index]. */
    fun play(context: Context, tracks: List<Track>, index: Int) {
        if (tracks.isEmpty()) return
        init(context)
        // E.g. index 7 with 5 tracks starts at 4, and a negative index starts at 0.
        val startIndex = index.coerceIn(0, tracks.lastIndex)

        // Returns false only when no controller is connected, and then changes no state, so the
        // deferred call can apply everything later.
        fun start(): Boolean {
            val c = controller ?: return false
            queue = tracks
            current = tracks[startIndex]
            // Cleared so the new queue's successor is prefetched even if the first track has the
            // same id as before.
            prefetchedFor = null
            errorMessage = null
            c.setMediaItems(tracks.map { it.toMediaItem() }, startIndex, 0L)
            c.prepare()
            c.play()
            return true
        }
        // If the controller is not connected yet, the start is deferred until init's callback
        // connects it.
        if (!start()) pendingPlay = { start() }
    }

    fun togglePlay() = controller?.run {
        if (isPlaying) pause() else {
            // A player in the idle state, such as after an error or stop, must be prepared before
            // play produces sound.
            if (playbackState == Player.STATE_IDLE) prepare()
            play()
        }
    } ?: Unit

    fun next() { controller?.seekToNextMediaItem() }
    fun previous() { controller?.seekToPreviousMediaItem() }
    fun seekTo(ms: Long) { controller?.seekTo(ms) }
    fun toggleShuffle() { controller?.run { shuffleModeEnabled = !shuffleModeEnabled } }
    /**
     * Cycles off, then all, then one, then back to off; any other value returns to off.
     */
    fun cycleRepeat() = controller?.run {
        repeatMode = when (repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
    } ?: Unit
}
