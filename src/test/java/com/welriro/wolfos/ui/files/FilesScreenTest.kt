package com.welriro.wolfos.ui.files

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.welriro.wolfos.data.files.FilesRepository
import com.welriro.wolfos.data.privilege.DeviceStandIn
import com.welriro.wolfos.data.privilege.PrivilegeManager
import com.welriro.wolfos.data.settings.SettingsRepository
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/** The Files tab composed as the app shows it, browsing the car's stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35], qualifiers = "w1280dp-h720dp-land")
class FilesScreenTest {

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun SemanticsNode.text(): String =
        (config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text } ?: "") +
            (config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ") ?: "")

    /** Waits until a node whose text contains [text] has a click action (its own or an ancestor's). */
    private fun click(activity: ComponentActivity, text: String) {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val root = composeRoot(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode
            var node = root?.let { all(it) }?.firstOrNull { it.text().contains(text) }
            while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
            val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action
            if (action != null) {
                action.invoke()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                return
            }
            Thread.sleep(50)
        }
        val shown = composeRoot(activity.window.decorView)?.semanticsOwner?.unmergedRootSemanticsNode
            ?.let { all(it) }?.map { it.text() }?.filter { it.isNotBlank() }
        error("nothing clickable shows \"$text\"; shown: $shown")
    }

    @Test
    fun listsTheStorageOpensAnImageAndHandsItToAnotherApp() {
        val context = RuntimeEnvironment.getApplication()
        val privilege = PrivilegeManager(context)
        assertTrue(runBlocking { privilege.connect() })
        val viewModel = FilesViewModel(FilesRepository(context, privilege), SettingsRepository(context))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { FilesScreen(PaddingValues(), viewModel = viewModel) }

        click(activity, "Download")
        click(activity, "photo.png")
        click(activity, "Open with")

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("image/png", view.type)
        assertEquals("${context.packageName}.openedfiles", view.data!!.authority)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    companion object {
        private lateinit var device: DeviceStandIn

        @BeforeClass @JvmStatic fun startDevice() {
            device = DeviceStandIn().start()
            device.file("/sdcard/Download/photo.png").writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 1, 2, 3))
        }

        @AfterClass @JvmStatic fun stopDevice() = device.stop()
    }
}
