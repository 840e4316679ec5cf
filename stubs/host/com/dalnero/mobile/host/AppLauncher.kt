// The start (README): plays the Android system's part and no more. Robolectric is the Android host
// (process, manifest, resources, main Looper, activity lifecycle); a desktop window shows what
// MainActivity passed to setContent; this class starts the web stand-in, registers the device's
// MediaStore stand-in, answers permission requests as a user tapping "Allow" would, and runs the
// main Looper on real time.
package com.dalnero.mobile.host

import android.os.Looper
import com.dalnero.mobile.MainActivity
import com.dalnero.mobile.web.WebStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.awt.GraphicsEnvironment
import java.io.File
import java.time.Duration

/**
 * Not a test: the name matches none of surefire's default includes. Start it with
 *   DISPLAY=:99 mvn -Prun test
 * Options: -Dlauncher.width=412 -Dlauncher.height=892 (dp), -Dlauncher.density=1.0,
 * -Dlauncher.seconds=N (close by itself after N s; 0 = run until the window is closed),
 * -Dlauncher.music=DIR (the device's music folder; default: a few generated tones).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceEqualizer::class])
class AppLauncher {
    @Test
    fun launch() {
        // RobolectricTestRunner's static initializer sets java.awt.headless=true; AWT reads the
        // property once, lazily, so putting it back before the first AWT call is enough.
        System.setProperty("java.awt.headless", "false")
        check(!System.getProperty("os.name").startsWith("Linux") || !System.getenv("DISPLAY").isNullOrEmpty()) {
            "no DISPLAY: start an X server (e.g. Xvfb :99 -screen 0 1280x1024x24 &) and set DISPLAY=:99"
        }
        check(!GraphicsEnvironment.isHeadless()) { "AWT is headless" }
        val width = Integer.getInteger("launcher.width", 412)
        val height = Integer.getInteger("launcher.height", 892)
        val seconds = Integer.getInteger("launcher.seconds", 0)
        val density = System.getProperty("launcher.density")?.toFloat()
            ?: GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice
                .defaultConfiguration.defaultTransform.scaleX.toFloat()

        WebStandIn.start()
        MediaStoreProvider.register(musicFolder())

        // What the system does on a launcher tap: create the process' Application, then the activity
        // named by the MAIN/LAUNCHER intent filter, and drive it to RESUMED.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        checkNotNull(activity.composeContent) { "MainActivity did not call setContent" }
        val title = activity.title?.toString() ?: activity.packageName
        val host: LauncherHost = SceneWindowHost(activity, title, width, height, density)
        // The Android system's part: run the main Looper, its clock following real time.
        val main = shadowOf(Looper.getMainLooper())
        val shadowActivity = shadowOf(activity)
        var answered: Any? = null
        val deadline = if (seconds > 0) System.nanoTime() + seconds * 1_000_000_000L else Long.MAX_VALUE
        var last = System.nanoTime()
        try {
            while (!host.closed) {
                val now = System.nanoTime()
                main.idleFor(Duration.ofNanos(now - last))
                last = now
                // A permission request: the user allows it.
                val request = shadowActivity.lastRequestedPermission
                if (request != null && request !== answered) {
                    answered = request
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                        IntArray(request.requestedPermissions.size) { android.content.pm.PackageManager.PERMISSION_GRANTED })
                }
                host.frame()
                if (activity.isFinishing || now > deadline) host.close()
                Thread.sleep(4)
            }
        } finally {
            host.close()
        }
        if (!activity.isFinishing) activity.finish()
        controller.pause().stop().destroy()
        main.idle()
    }

    /** The device's music: the given folder, or a few short generated tones. */
    private fun musicFolder(): File {
        System.getProperty("launcher.music")?.let { return File(it) }
        val dir = File(System.getProperty("java.io.tmpdir"), "device-music").apply { mkdirs() }
        listOf("Harbour Lights" to 330.0, "Paper Planes" to 440.0, "Quiet Hours" to 523.0).forEach { (name, hz) ->
            val f = File(dir, "$name.wav")
            if (!f.exists()) f.writeBytes(tone(hz, seconds = 20))
        }
        return dir
    }

    /** A mono 16-bit 8 kHz sine tone as a WAV file. */
    private fun tone(hz: Double, seconds: Int): ByteArray {
        val rate = 8000
        val samples = rate * seconds
        val out = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        out.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray())
        out.putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
        out.put("data".toByteArray()).putInt(samples * 2)
        for (i in 0 until samples) out.putShort((Math.sin(2 * Math.PI * hz * i / rate) * 8000).toInt().toShort())
        return out.array()
    }
}
