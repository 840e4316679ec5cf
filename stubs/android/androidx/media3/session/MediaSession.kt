// Stand-in for androidx.media3.session (not served here): MediaSession, MediaSessionService,
// SessionToken and MediaController. A controller connects in-process: it starts the token's service
// if it isn't running (creates it, attaches it to the application as the system does, onCreate),
// asks it for its session and forwards every Player call to the session's player.
package androidx.media3.session

import android.app.Application
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class MediaSession private constructor(val player: Player, val sessionActivity: PendingIntent?) {
    fun release() {}

    class ControllerInfo internal constructor(val packageName: String)

    class Builder(context: Context, private val player: Player) {
        private var sessionActivity: PendingIntent? = null
        fun setSessionActivity(pendingIntent: PendingIntent) = apply { sessionActivity = pendingIntent }
        fun build() = MediaSession(player, sessionActivity)
    }
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running[javaClass.name] = this
    }

    override fun onDestroy() {
        running.remove(javaClass.name, this)
        super.onDestroy()
    }

    companion object {
        /** Stand-in member: the services that are created and not yet destroyed, by class name. */
        val running = HashMap<String, MediaSessionService>()

        /** Creates the service named by [token] and attaches it to [app] the way the system does, then onCreate. */
        internal fun start(app: Application, token: SessionToken): MediaSessionService {
            val service = Class.forName(token.componentName.className, true, app.classLoader)
                .getDeclaredConstructor().newInstance() as MediaSessionService
            val attached = runCatching {
                // Service.attach(Context, ActivityThread, String, IBinder, Application, Object) is hidden.
                val attach = Service::class.java.declaredMethods.first { it.name == "attach" && it.parameterCount == 6 }
                attach.isAccessible = true
                val thread = runCatching {
                    Class.forName("android.app.ActivityThread").getMethod("currentActivityThread").invoke(null)
                }.getOrNull()
                attach.invoke(service, *attach.parameterTypes.map { t ->
                    when {
                        t == Context::class.java -> app.baseContext
                        t.name == "android.app.ActivityThread" -> thread
                        t == String::class.java -> token.componentName.className
                        t == Application::class.java -> app
                        else -> null
                    }
                }.toTypedArray())
            }.isSuccess
            if (!attached) {
                val attachBase = ContextWrapper::class.java.getDeclaredMethod("attachBaseContext", Context::class.java)
                attachBase.isAccessible = true
                attachBase.invoke(service, app.baseContext)
            }
            service.onCreate()
            return service
        }
    }
}

class SessionToken(context: Context, val componentName: ComponentName)

class MediaController private constructor(private val player: Player) : Player by player {
    private val listeners = ArrayList<Player.Listener>()

    init {
        // Events reach the controller's listeners with the controller as their player.
        player.addListener(object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) =
                listeners.toList().forEach { it.onEvents(this@MediaController, events) }
            override fun onPlayerError(error: androidx.media3.common.PlaybackException) =
                listeners.toList().forEach { it.onPlayerError(error) }
        })
    }

    override fun addListener(listener: Player.Listener) { listeners += listener }

    /** A controller releases its connection, not the session's player. */
    override fun release() { listeners.clear() }

    class Builder(context: Context, private val token: SessionToken) {
        private val app = context.applicationContext as Application

        /** Connects on the main thread; the future completes there. */
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            Handler(Looper.getMainLooper()).post {
                try {
                    val service = MediaSessionService.running[token.componentName.className]
                        ?: MediaSessionService.start(app, token)
                    val session = service.onGetSession(MediaSession.ControllerInfo(app.packageName))
                        ?: throw SecurityException("Session rejected the connection")
                    future.set(MediaController(session.player))
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            return future
        }
    }
}
