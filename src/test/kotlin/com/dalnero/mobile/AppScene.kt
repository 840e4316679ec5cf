package com.dalnero.mobile

import android.os.Looper
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Density
import com.dalnero.mobile.web.WebStandIn
import kotlinx.coroutines.Dispatchers
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Test harness: builds MainActivity with Robolectric and renders what it handed to setContent in an
 * offscreen scene composed on the Android main thread, as the start's window host does.
 */
@OptIn(ExperimentalComposeUiApi::class, InternalComposeUiApi::class)
class AppScene private constructor(val controller: ActivityController<MainActivity>, height: Int) {
    val activity: MainActivity get() = controller.get()
    private val scene = ImageComposeScene(412, height, Density(1f), coroutineContext = Dispatchers.Main) {
        activity.composeContent?.invoke()
    }
    private var nanos = 0L

    companion object {
        /** Starts the web stand-in (once per JVM) and launches the app. */
        fun launch(height: Int = 1600): AppScene {
            WebStandIn.start()
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            checkNotNull(controller.get().composeContent) { "MainActivity did not call setContent" }
            return AppScene(controller, height).also { it.idle() }
        }
    }

    fun frame() {
        scene.render(nanos)
        nanos += 16_000_000L
    }

    /** Runs what the main Looper has due after moving its clock by [ms], then renders. */
    fun idle(ms: Long = 0) {
        val main = shadowOf(Looper.getMainLooper())
        if (ms > 0) main.idleFor(Duration.ofMillis(ms)) else main.idle()
        frame(); main.idle(); frame()
    }

    fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode) }
        return out
    }

    private fun SemanticsNode.strings(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    fun texts(): List<String> = nodes().flatMap { it.strings() }
    fun has(text: String): Boolean = node(text) != null
    fun node(text: String): SemanticsNode? = nodes().firstOrNull { text in it.strings() }
    fun nodeContaining(part: String): SemanticsNode? = nodes().firstOrNull { n -> n.strings().any { part in it } }

    fun click(text: String) = click(checkNotNull(node(text)) { "no \"$text\" on screen: ${texts()}" })
    fun clickDesc(contentDescription: String) = click(contentDescription)

    fun click(node: SemanticsNode) {
        val c = node.boundsInRoot.center
        // A finger first comes down where it taps (a closed dialog can leave the scene expecting a move).
        scene.sendPointerEvent(PointerEventType.Move, c, type = PointerType.Touch)
        scene.sendPointerEvent(PointerEventType.Press, c, type = PointerType.Touch)
        frame()
        scene.sendPointerEvent(PointerEventType.Release, c, type = PointerType.Touch)
        idle()
    }

    private fun field(into: String): SemanticsNode {
        var n: SemanticsNode? = checkNotNull(node(into)) { "no field \"$into\" on screen: ${texts()}" }
        while (n != null && n.config.getOrNull(SemanticsActions.SetText) == null) n = n.parent
        return checkNotNull(n) { "\"$into\" is not in a text field" }
    }

    /** Replaces the text of the field showing [into] (its placeholder or current text). */
    fun type(text: String, into: String) {
        field(into).config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text))
        idle()
    }

    /** The keyboard's action key (search, done) on the field showing [into]. */
    fun ime(into: String) {
        field(into).config[SemanticsActions.OnImeAction].action?.invoke()
        idle()
    }

    /** Lets the main Looper and background work run until [cond] holds or time runs out. */
    fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(20)
            if (cond()) return true
            Thread.sleep(20)
        }
        return cond()
    }

    fun close() {
        scene.close()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
