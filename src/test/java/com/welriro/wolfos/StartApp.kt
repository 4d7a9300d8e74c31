package com.welriro.wolfos

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The README's start command (start.sh), not a test: starts the app as Android would (the Application and
 * MainActivity from the manifest, with the optional destination extra from `-Dwolfos.destination`), lets the
 * main looper settle for `-Dwolfos.settle` seconds and prints the screen's text (the Compose semantics tree) to
 * standard output and target/start-screen.txt. It asserts nothing; surefire skips it unless named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        System.getProperty("wolfos.destination")?.takeIf { it.isNotBlank() }
            ?.let { intent.putExtra(MainActivity.EXTRA_DESTINATION, it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val until = System.currentTimeMillis() + (System.getProperty("wolfos.settle") ?: "12").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(50)
        }
        val root = composeRoot(activity.window.decorView)
        val screen = buildString {
            appendLine("== ${app.javaClass.simpleName} / ${activity.javaClass.simpleName}, destination extra: " +
                (intent.getStringExtra(MainActivity.EXTRA_DESTINATION) ?: "(none)"))
            if (root == null) appendLine("(no Compose content)") else dump(root.semanticsOwner.unmergedRootSemanticsNode, 0)
        }
        print(screen)
        File("target/start-screen.txt").apply { parentFile?.mkdirs() }.writeText(screen)
    }

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun StringBuilder.dump(n: SemanticsNode, depth: Int) {
        val parts = listOfNotNull(
            n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }?.takeIf { it.isNotBlank() },
            n.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[field: $it]" },
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "($it)" },
            n.config.getOrNull(SemanticsProperties.ToggleableState)?.let { "<$it>" },
            n.config.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "<selected>" },
        )
        val next = if (parts.isEmpty()) depth else depth + 1
        if (parts.isNotEmpty()) appendLine("  ".repeat(depth) + parts.joinToString(" "))
        n.children.forEach { dump(it, next) }
    }
}
