// Stand-in for androidx.media3.exoplayer's ExoPlayer and DefaultLoadControl (not served here). A
// plain player, not a rebuild: it keeps a real queue, index, play/pause, shuffle and repeat, a
// position clock (SystemClock.uptimeMillis) and an audio session id, and opens each item through
// the media source factory it was built with, on one loading thread. No decoding, no sound.
// Listeners hear of changes on the main thread, batched per main-looper message like the real one.
package androidx.media3.exoplayer

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.source.MediaSource
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * A player with no decoding that queues items, steps through them and runs a position clock. Each
 * item's load only finds its duration, and a timer then ends the item. Audio settings,
 * noisy-output handling and load control are accepted but not applied. Errors and state changes
 * reach listeners only through onPlayerError and onEvents.
 */
interface ExoPlayer : Player {
    val audioSessionId: Int

    class Builder(context: Context) {
        private val context = context.applicationContext
        private var mediaSourceFactory: MediaSource.Factory? = null

        fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory) = apply { this.mediaSourceFactory = mediaSourceFactory }
        /**
         * The audio attributes and focus handling are dropped here, where ExoPlayer applies them
         * to output and focus. The noisy-output setting below is dropped the same way.
         */
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = this
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = this
        fun setLoadControl(loadControl: DefaultLoadControl) = this
        /**
         * A missing media source factory throws here, while ExoPlayer would fall back to its
         * default media source factory.
         */
        fun build(): ExoPlayer = StandInPlayer(
            context,
            mediaSourceFactory ?: throw IllegalStateException("The stand-in player needs a media source factory")
        )
    }
}

class DefaultLoadControl private constructor() {
    class Builder {
        /**
         * The buffer durations are ignored, since nothing is buffered here.
         */
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForPlaybackAfterRebufferMs: Int) = this
        fun build() = DefaultLoadControl()
    }
}

private class StandInPlayer(
    context: Context,
    private val mediaSourceFactory: MediaSource.Factory,
) : ExoPlayer {
    private val handler = Handler(Looper.getMainLooper())
    private val loader: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "StandInPlayer:Loader").apply { isDaemon = true }
    }
    private val listeners = ArrayList<Player.Listener>()
    private val items = ArrayList<MediaItem>()
    private var index = 0
    private var shuffleOrder = emptyList<Int>()
    private var loadGeneration = 0
    private var released = false

    override val audioSessionId: Int =
        (context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager)?.generateAudioSessionId()
            ?.takeIf { it > 0 } ?: C.AUDIO_SESSION_ID_UNSET

    override var playWhenReady = false
        set(value) = change { field = value }
    override var playbackState = Player.STATE_IDLE
        private set
    override var shuffleModeEnabled = false
        set(value) = change {
            field = value
            shuffleOrder = if (value) newShuffleOrder() else emptyList()
        }
    override var repeatMode = Player.REPEAT_MODE_OFF
        set(value) = change { field = value }
    override var duration = C.TIME_UNSET
        private set
    override val isPlaying get() = playWhenReady && playbackState == Player.STATE_READY
    override val currentMediaItem get() = items.getOrNull(index)
    override val mediaItemCount get() = items.size

    // Position clock: the position at clockStart, plus the time since while playing.
    private var basePositionMs = 0L
    private var clockStart = 0L
    override val currentPosition: Long
        get() {
            val p = if (isPlaying) basePositionMs + (SystemClock.uptimeMillis() - clockStart).coerceAtLeast(0) else basePositionMs
            return if (duration != C.TIME_UNSET) p.coerceAtMost(duration) else p
        }

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) = change {
        items.clear()
        items.addAll(mediaItems)
        if (shuffleModeEnabled) shuffleOrder = newShuffleOrder()
        moveTo(if (items.isEmpty()) 0 else startIndex.coerceIn(0, items.lastIndex), startPositionMs)
        if (items.isEmpty() && playbackState != Player.STATE_IDLE) playbackState = Player.STATE_ENDED
    }

    override fun prepare() = change {
        if (playbackState != Player.STATE_IDLE) return@change
        if (items.isEmpty()) playbackState = Player.STATE_ENDED else load()
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }

    override fun seekTo(positionMs: Long) = change {
        basePositionMs = positionMs.coerceAtLeast(0)
        if (playbackState == Player.STATE_ENDED && items.isNotEmpty()) playbackState = Player.STATE_READY
        pending += Player.EVENT_POSITION_DISCONTINUITY
    }

    /** Next/previous follow the shuffle order; REPEAT_MODE_ALL wraps, ONE acts as OFF here. */
    override fun seekToNextMediaItem() = change { step(+1, repeatMode == Player.REPEAT_MODE_ALL)?.let { moveTo(it, 0) } }
    override fun seekToPreviousMediaItem() = change { step(-1, repeatMode == Player.REPEAT_MODE_ALL)?.let { moveTo(it, 0) } }

    override fun addListener(listener: Player.Listener) { listeners += listener }

    override fun release() {
        released = true
        loadGeneration++
        handler.removeCallbacksAndMessages(null)
        loader.shutdownNow()
        listeners.clear()
        playbackState = Player.STATE_IDLE
    }

    private fun step(direction: Int, wrap: Boolean): Int? {
        if (items.isEmpty()) return null
        val order = if (shuffleModeEnabled && shuffleOrder.size == items.size) shuffleOrder else items.indices.toList()
        var at = order.indexOf(index) + direction
        if (at !in order.indices) {
            if (!wrap) return null
            at = (at + order.size) % order.size
        }
        return order[at]
    }

    private fun newShuffleOrder(): List<Int> =
        items.indices.shuffled().sortedByDescending { it == index }

    /** Makes [to] the current item at [positionMs]; a prepared player opens it at once. */
    private fun moveTo(to: Int, positionMs: Long) {
        index = to
        basePositionMs = positionMs.coerceAtLeast(0)
        pending += Player.EVENT_POSITION_DISCONTINUITY
        if (playbackState != Player.STATE_IDLE && items.isNotEmpty()) load()
    }

    /** Opens the current item on the loading thread; the result comes back on the main thread. */
    private fun load() {
        if (released) return
        val item = items[index]
        val generation = ++loadGeneration
        playbackState = Player.STATE_BUFFERING
        duration = C.TIME_UNSET
        loader.execute {
            val result = runCatching { mediaSourceFactory.createMediaSource(item).load() }
            handler.post {
                if (generation != loadGeneration || released) return@post
                change {
                    result.onSuccess {
                        duration = it
                        playbackState = Player.STATE_READY
                    }.onFailure { e ->
                        playbackState = Player.STATE_IDLE
                        val error = e as? PlaybackException
                            ?: PlaybackException("Source error: ${e.message}", e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
                        errors += error
                        pending += Player.EVENT_PLAYER_ERROR
                    }
                }
            }
        }
    }

    /** The end of a known duration: repeat one, move on (wrapping with repeat all), or end. */
    private val endOfItem = Runnable {
        change {
            when {
                // Repeat-one only seeks to zero here, so listeners get a position discontinuity
                // but no media item transition, unlike ExoPlayer, which reports a transition for
                // the repeat.
                repeatMode == Player.REPEAT_MODE_ONE -> seekTo(0)
                else -> step(+1, repeatMode == Player.REPEAT_MODE_ALL)?.let { moveTo(it, 0) }
                    ?: run { playbackState = Player.STATE_ENDED }
            }
        }
    }

    // Changes made within one change {} block, reported together.
    private val pending = LinkedHashSet<Int>()
    private val errors = ArrayList<PlaybackException>()
    private var depth = 0
    private val dispatch = Runnable {
        val events = Player.Events(LinkedHashSet(pending))
        val errs = errors.toList()
        pending.clear()
        errors.clear()
        for (l in listeners.toList()) {
            errs.forEach { l.onPlayerError(it) }
            l.onEvents(this, events)
        }
    }

    private fun change(block: () -> Unit) {
        val wasPlaying = isPlaying
        val state = playbackState
        val pwr = playWhenReady
        val repeat = repeatMode
        val shuffle = shuffleModeEnabled
        val item = currentMediaItem
        basePositionMs = currentPosition
        depth++
        try { block() } finally { depth-- }
        clockStart = SystemClock.uptimeMillis()
        if (item !== currentMediaItem) pending += Player.EVENT_MEDIA_ITEM_TRANSITION
        if (state != playbackState) pending += Player.EVENT_PLAYBACK_STATE_CHANGED
        if (pwr != playWhenReady) pending += Player.EVENT_PLAY_WHEN_READY_CHANGED
        if (wasPlaying != isPlaying) pending += Player.EVENT_IS_PLAYING_CHANGED
        if (repeat != repeatMode) pending += Player.EVENT_REPEAT_MODE_CHANGED
        if (shuffle != shuffleModeEnabled) pending += Player.EVENT_SHUFFLE_MODE_ENABLED_CHANGED
        if (depth > 0) return
        handler.removeCallbacks(endOfItem)
        if (isPlaying && duration != C.TIME_UNSET) {
            handler.postDelayed(endOfItem, (duration - currentPosition).coerceAtLeast(0))
        }
        if (pending.isNotEmpty() && !released && !handler.hasCallbacks(dispatch)) handler.post(dispatch)
    }
}
