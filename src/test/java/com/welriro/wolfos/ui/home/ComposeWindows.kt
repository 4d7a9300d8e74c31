package com.welriro.wolfos.ui.home

import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The centre screen of a car head unit: wide and landscape (the default test screen is a small phone). */
const val HEAD_UNIT = "w1280dp-h720dp-land"

/**
 * Compose's main-thread dispatcher lives as long as the JVM, but Robolectric empties the main looper
 * and the Choreographer after each test: a frame or a trampoline it had asked for is then lost, its
 * "scheduled" flag stays set, and no later test in the JVM ever recomposes. Asks for them again.
 */
private fun restartComposeFrames() {
    val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
    fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
    val callback = field("dispatchCallback").get(dispatcher)
    if (field("scheduledFrameDispatch").getBoolean(dispatcher)) {
        Choreographer.getInstance().postFrameCallback(callback as Choreographer.FrameCallback)
    }
    if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) {
        Handler(Looper.getMainLooper()).post(callback as Runnable)
    }
}

/**
 * Reads every Compose window on screen (the activity, its dialogs and popups) through the semantics
 * tree, and acts on nodes the way a finger would: click, long-press, type.
 */
class ComposeWindows {
    init {
        // Popups poll their place on every frame: frames must wait for the clock, or idling never
        // ends.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        restartComposeFrames()
    }

    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val field = global.getDeclaredField("mViews").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val views = (field.get(instance) as List<View>).toList()
        return views.mapNotNull { composeRoot(it) }
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun nodes(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** Every semantics node of every window, the topmost window's last. */
    fun all(): List<SemanticsNode> = roots().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun SemanticsNode.says(text: String): Boolean =
        config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            config.getOrNull(SemanticsProperties.ContentDescription)?.any { it == text } == true

    /** Every text and content description on screen. */
    fun texts(): List<String> = all().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }

    /** The node holding [text] nearest to the top window that (or whose ancestor) takes [action]. */
    private fun <T> actionFor(text: String, action: androidx.compose.ui.semantics.SemanticsPropertyKey<T>): T {
        val holders = all().filter { it.says(text) }
        if (holders.isEmpty()) error("no node '$text' in ${texts()}")
        for (holder in holders.asReversed()) {
            var n: SemanticsNode? = holder
            while (n != null && n.config.getOrNull(action) == null) n = n.parent
            if (n != null) return n.config[action]
        }
        error("'$text' takes no ${action.name}")
    }

    /** Taps the nearest clickable node holding [text] (the topmost window's first). */
    fun click(text: String) {
        actionFor(text, SemanticsActions.OnClick).action!!.invoke()
        settle()
    }

    /** Holds the nearest long-clickable node holding [text]. */
    fun longClick(text: String) {
        actionFor(text, SemanticsActions.OnLongClick).action!!.invoke()
        settle()
    }

    /** Types [text] into the first text field. */
    fun type(text: String) {
        val field = all().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field in ${texts()}")
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        settle()
    }

    /**
     * Lets the main looper run what is due, then lays the windows out as Compose's test rule does:
     * Robolectric never marks them visible to the app, so their own traversals skip the layout.
     */
    fun settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        // A window not measured yet has no constraints to lay out with.
        roots().filter { it.view.width > 0 && it.view.height > 0 }.forEach { it.measureAndLayoutForTest() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs the main looper (and real time for IO work) until [done] holds or [timeoutMs] passes. */
    fun waitFor(timeoutMs: Long = 20_000, done: (List<String>) -> Boolean): List<String> {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            settle()
            val shown = texts()
            if (done(shown) || System.currentTimeMillis() > end) return shown
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    /** Runs the main looper and real time until [done] holds or [timeoutMs] passes. */
    fun until(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            settle()
            if (done()) return true
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return done()
    }
}
