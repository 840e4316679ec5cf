// Part of the start (README): plays the Android system's part for the app under Robolectric.
package com.dalnero.mobile.host

import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.Bitmap
import org.jetbrains.skiko.toBufferedImage
import java.awt.Dimension
import java.awt.Graphics
import java.awt.event.KeyAdapter
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.awt.image.BufferedImage
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import java.awt.event.KeyEvent as AwtKeyEvent

/**
 * Composition runs on the Android main thread, as on a device: an ImageComposeScene whose
 * coroutine context is Dispatchers.Main (the main Looper) is rendered there after each Looper
 * turn; a plain Swing window only shows the frames and posts its mouse/keyboard events to the
 * main Looper, the way Android's input reaches an app.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class SceneWindowHost(
    private val activity: ComponentActivity,
    title: String,
    width: Int,
    height: Int,
    private val density: Float,
) : LauncherHost {
    private val main = Handler(Looper.getMainLooper())
    private val scene = ImageComposeScene(
        (width * density).toInt(), (height * density).toInt(), Density(density),
        coroutineContext = Dispatchers.Main,
    ) { activity.composeContent?.invoke() }
    private val start = System.nanoTime()
    private var lastRender = 0L
    private var inputAt = 0L
    @Volatile private var image: BufferedImage? = null
    @Volatile private var windowClosed = false
    private var sceneClosed = false
    private lateinit var frame: JFrame
    private lateinit var panel: JPanel

    override val closed get() = windowClosed

    init {
        render()
        SwingUtilities.invokeAndWait {
            panel = object : JPanel() {
                override fun paintComponent(g: Graphics) {
                    super.paintComponent(g)
                    image?.let { g.drawImage(it, 0, 0, this.width, this.height, null) }
                }
            }
            panel.preferredSize = Dimension(width, height)
            panel.isFocusable = true
            panel.focusTraversalKeysEnabled = false // let Tab reach Compose
            val mouse = object : MouseAdapter() {
                override fun mousePressed(e: MouseEvent) { panel.requestFocusInWindow(); pointer(PointerEventType.Press, e) }
                override fun mouseReleased(e: MouseEvent) = pointer(PointerEventType.Release, e)
                override fun mouseDragged(e: MouseEvent) = pointer(PointerEventType.Move, e)
                override fun mouseWheelMoved(e: MouseWheelEvent) = wheel(e)
            }
            panel.addMouseListener(mouse)
            panel.addMouseMotionListener(mouse)
            panel.addMouseWheelListener(mouse)
            panel.addKeyListener(object : KeyAdapter() {
                override fun keyPressed(e: AwtKeyEvent) = key(e)
                override fun keyReleased(e: AwtKeyEvent) = key(e)
                override fun keyTyped(e: AwtKeyEvent) = key(e)
            })
            frame = JFrame(title)
            frame.defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) { windowClosed = true }
            })
            frame.contentPane.add(panel)
            frame.pack()
            frame.setLocation(0, 0)
            frame.isVisible = true
            panel.requestFocusInWindow()
        }
    }

    /** Phone-like: a mouse drag is a finger (touch scrolls lists); the wheel stays a mouse wheel. */
    private fun pointer(type: PointerEventType, e: MouseEvent) {
        val pos = Offset(e.x * density, e.y * density)
        val time = e.`when`
        main.post {
            inputAt = System.nanoTime()
            scene.sendPointerEvent(
                type, pos, timeMillis = time, type = PointerType.Touch,
                buttons = PointerButtons(isPrimaryPressed = type != PointerEventType.Release),
                nativeEvent = e, button = if (type == PointerEventType.Move) null else PointerButton.Primary,
            )
        }
    }

    private fun wheel(e: MouseWheelEvent) {
        val pos = Offset(e.x * density, e.y * density)
        val delta = e.preciseWheelRotation.toFloat()
        val scroll = if (e.isShiftDown) Offset(delta, 0f) else Offset(0f, delta)
        main.post {
            inputAt = System.nanoTime()
            scene.sendPointerEvent(PointerEventType.Scroll, pos, scrollDelta = scroll, timeMillis = e.`when`,
                type = PointerType.Mouse, nativeEvent = e)
        }
    }

    private fun key(e: AwtKeyEvent) {
        main.post {
            inputAt = System.nanoTime()
            val consumed = scene.sendKeyEvent(e.toCompose())
            // Escape plays the Back key when Compose does not use it: a plain Activity finishes.
            if (!consumed && e.id == AwtKeyEvent.KEY_RELEASED && e.keyCode == AwtKeyEvent.VK_ESCAPE) {
                @Suppress("DEPRECATION") activity.onBackPressed()
            }
        }
    }

    /** Like the internal java.awt.event.KeyEvent.toComposeEvent(), plus the AWT event as nativeEvent. */
    private fun AwtKeyEvent.toCompose(): KeyEvent = KeyEvent(
        key = Key(keyCode, if (keyLocation == AwtKeyEvent.KEY_LOCATION_UNKNOWN) AwtKeyEvent.KEY_LOCATION_STANDARD else keyLocation),
        type = when (id) {
            AwtKeyEvent.KEY_PRESSED -> KeyEventType.KeyDown
            AwtKeyEvent.KEY_RELEASED -> KeyEventType.KeyUp
            else -> KeyEventType.Unknown // KEY_TYPED: the character, in codePoint
        },
        codePoint = keyChar.code,
        isCtrlPressed = isControlDown, isMetaPressed = isMetaDown, isAltPressed = isAltDown, isShiftPressed = isShiftDown,
        nativeEvent = this, // the text field takes typed characters from the AWT KEY_TYPED event (awtEventOrNull)
    )

    override fun frame() {
        val now = System.nanoTime()
        if (now - lastRender < 16_000_000L) return
        // keep rendering shortly after input: ripples and recompositions scheduled on the Looper
        if (scene.hasInvalidations() || now - inputAt < 500_000_000L || now - lastRender > 250_000_000L) render()
    }

    private fun render() {
        lastRender = System.nanoTime()
        val img = scene.render(lastRender - start)
        val bi = Bitmap.makeFromImage(img).use { it.toBufferedImage() }
        img.close()
        image = bi
        if (::panel.isInitialized) panel.repaint()
    }

    override fun close() {
        if (!windowClosed) SwingUtilities.invokeAndWait { frame.dispose() }
        windowClosed = true
        if (!sceneClosed) { sceneClosed = true; scene.close() }
    }
}
