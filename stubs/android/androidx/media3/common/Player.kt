// Stand-in for androidx.media3.common's Player interface, its listener and events, and
// PlaybackException (not served here).
package androidx.media3.common

interface Player {
    val isPlaying: Boolean
    var playWhenReady: Boolean
    val playbackState: Int
    var shuffleModeEnabled: Boolean
    var repeatMode: Int
    /** Duration of the current item in ms, or [C.TIME_UNSET] while unknown. */
    val duration: Long
    val currentPosition: Long
    val currentMediaItem: MediaItem?
    val mediaItemCount: Int

    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun prepare()
    fun play()
    fun pause()
    fun seekTo(positionMs: Long)
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun addListener(listener: Listener)
    fun release()

    /** Called on the main thread. */
    interface Listener {
        fun onEvents(player: Player, events: Events) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onAudioSessionIdChanged(audioSessionId: Int) {}
    }

    /** The set of EVENT_* flags that changed together since the last report. */
    class Events(private val flags: Set<Int>) {
        fun contains(event: Int) = event in flags
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2

        const val EVENT_MEDIA_ITEM_TRANSITION = 1
        const val EVENT_PLAYBACK_STATE_CHANGED = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED = 5
        const val EVENT_IS_PLAYING_CHANGED = 7
        const val EVENT_REPEAT_MODE_CHANGED = 8
        const val EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9
        const val EVENT_PLAYER_ERROR = 10
        const val EVENT_POSITION_DISCONTINUITY = 11
    }
}

class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
    }
}
