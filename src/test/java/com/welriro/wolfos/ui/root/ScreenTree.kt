package com.welriro.wolfos.ui.root

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf

/** Reads an activity's Compose screen through its semantics tree, as the README start command prints it. */
class ScreenTree(private val activity: Activity) {
    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun root(): SemanticsNode =
        (composeRoot(activity.window.decorView) ?: error("no compose root")).semanticsOwner.unmergedRootSemanticsNode

    private fun nodes(n: SemanticsNode = root()): List<SemanticsNode> = listOf(n) + n.children.flatMap { nodes(it) }

    /** Every text and content description on the screen. */
    fun texts(): List<String> = nodes().flatMap { n ->
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList())
    }

    /** Taps the nearest clickable node holding [text]. */
    fun click(text: String) {
        var n: SemanticsNode? = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        } ?: error("no node '$text' in ${texts()}")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: error("'$text' is not clickable")).config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Lets the main looper run what is due. */
    fun settle() {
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
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        }
    }
}
