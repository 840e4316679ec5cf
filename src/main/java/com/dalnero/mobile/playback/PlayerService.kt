/*
 * Hosts the ExoPlayer and MediaSession that Playback's controller connects to. onCreate builds an
 * HTTP stack with a fixed user agent and timeouts. It wraps that stack so track ids in media URIs
 * are resolved to stream URLs as each source opens, and it sets buffering limits before building
 * the player. The session is handed to each controller that asks, and onDestroy releases it
 * together with the player.
 */
package com.dalnero.mobile.playback

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.dalnero.mobile.MainActivity
import com.dalnero.mobile.data.Downloads
import com.dalnero.mobile.data.Innertube
import com.dalnero.mobile.data.SoundCloud
import java.io.IOException

class PlayerService : MediaSessionService() {
    /**
     * Null before onCreate and after onDestroy; onGetSession and onTaskRemoved both handle null.
     */
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Initialised before the player is built, since the resolver below calls SoundCloud
        // whenever a stream opens.
        SoundCloud.init(this)
        Downloads.init(this)

        val ua = "Mozilla/5.0 (Macintosh; Intel Mac OS X 15_7_3) AppleWebKit/605.1.15 " +
            "(KHTML, like Gecko) Version/26.0 Safari/605.1.15"
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(ua)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
        // Wrap HTTP sources so each open is bounded by the stream's declared size.
        val boundedHttp = http.withBoundedRanges()

        // Routes streaming by URI: Innertube video ids and SoundCloud track ids are resolved
        // to stream URLs; other URIs pass through unchanged.
        val resolving = ResolvingDataSource.Factory(DefaultDataSource.Factory(this, boundedHttp)) { spec ->
            val vid = Innertube.videoIdFromUri(spec.uri)
            // The resolver runs on the player's loading thread as each source opens, so blocking
            // network calls are allowed here; an IOException becomes a player error, which
            // Playback's listener reports.
            if (vid != null) {
                val u = Innertube.resolveAudioUrl(vid)
                    ?: throw IOException("No audio stream for $vid")
                // Only the URI is replaced; the position and length from the original spec are
                // kept, so seeks still work.
                spec.buildUpon().setUri(Uri.parse(u)).build()
            } else {
                val sid = SoundCloud.trackIdFromUri(spec.uri)
                if (sid != null) {
                    val r = SoundCloud.resolveStream(sid, false)
                        ?: throw IOException("No stream for $sid")
                    spec.buildUpon().setUri(Uri.parse(r.url)).build()
                } else spec
            }
        }
        // Buffer 15–50 s; start playback after 1.5 s buffered, or 3 s after a rebuffer.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 50_000, 1_500, 3_000)
            .build()

        // Handling becoming noisy makes the player pause when audio output changes, such as when
        // headphones are unplugged.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(LinerMediaSourceFactory(resolving))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .setUsage(C.USAGE_MEDIA)
                    .build(),
                /* handleAudioFocus = */ true
            )
            .setHandleAudioBecomingNoisy(true)
            .setLoadControl(loadControl)
            .build()

        // Re-bind the equalizer whenever the audio session id changes, then once for the initial id.
        player.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                Eq.attach(this@PlayerService, audioSessionId)
            }
        })
        Eq.attach(this, player.audioSessionId)

        // Tapping the session, for example in the media notification, opens MainActivity; recent
        // Android versions require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        session = MediaSession.Builder(this, player)
            .setSessionActivity(openApp)
            .build()
    }

    /**
     * Every controller receives the same session, including the one Playback connects.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    /** Only stop when idle, so music survives a swipe-away. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        // Stops the service only when nothing will play: there is no session, the player is
        // paused, or the queue is empty.
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        Eq.release()
        // The player is released before the session, and session is then set to null so any later
        // onGetSession call gets null.
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}
