package com.welriro.wolfos.ui.split

import android.graphics.SurfaceTexture
import android.view.Surface
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.PaneArrangement
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.home.TestCar
import com.welriro.wolfos.ui.home.TestCar.app
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The split screen behind the licence gate, composed directly with the app's view model. Panes live
 * on displays the mirror host makes; here it is absent, so each pane says it can't be made and the
 * rest of the screen works: apps chosen per pane, arrangements, seams, swap, maximize, close, exit
 * and the session restored on the way back.
 */
@RunWith(RobolectricTestRunner::class)
class SplitScreenTest : OnTheCar() {

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private val screen = ComposeWindows()
    private lateinit var viewModel: SplitViewModel
    private var closed = 0
    private fun resizable() = device.file("/data/device/settings_global").takeIf { it.exists() }?.readText().orEmpty()

    private fun show(activity: ComponentActivity) {
        activity.setContent {
            viewModel = viewModel(factory = SplitViewModel.Factory)
            AppLauncherTheme(darkTheme = true) { SplitScreen(onClose = { closed++ }, viewModel = viewModel) }
        }
    }

    /** The chrome hides itself after a while; bring it back before using it. */
    private fun chrome() {
        if (!viewModel.state.value.chromeVisible) screen.click(s(R.string.split_show_controls))
    }

    private fun paneIds() = viewModel.state.value.panes.map { it.paneId }

    private fun pick(paneNumber: Int, label: String) {
        chrome()
        val menus = screen.texts().filter { it == s(R.string.split_pane_menu) || it.startsWith("Menu for") }
        assertTrue(menus.toString(), menus.size >= paneNumber)
        viewModel.openMenu(paneIds()[paneNumber - 1])
        screen.settle()
        screen.click(s(R.string.split_open_app))
        screen.type(label.take(3))
        screen.click(label)
    }

    @Test
    fun splitJobs() {
        TestCar.installApps()
        assertTrue(runBlocking { app.container.privilege.connect() })
        TestCar.seedUnitPackages("com.example.maps", "com.example.music")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        show(activity)

        // Two panes to start with; entering lets every app resize.
        val opened = screen.waitFor { s(R.string.split_pane_title, 2) in it }
        assertTrue(opened.toString(), s(R.string.split_pane_title, 1) in opened)
        assertTrue(screen.until { "force_resizable_activities=1" in resizable() })

        // Each pane's surface asks the host for a display; without one the pane says so.
        paneIds().forEach { viewModel.onSurfaceChanged(it, Surface(SurfaceTexture(0)), 960, 720, 160) }
        assertTrue(screen.until(60_000) { viewModel.state.value.panes.all { it.status == PaneStatus.UNAVAILABLE } })
        assertTrue(s(R.string.split_unavailable) in screen.texts())

        // An app in each pane, chosen from the picker with its search.
        pick(1, "Music")
        pick(2, "Maps")
        assertEquals(listOf("Music", "Maps"), viewModel.state.value.panes.map { it.app?.label })
        chrome()
        assertTrue(screen.texts().toString(), s(R.string.split_pane_title_app, 1, "Music") in screen.texts())

        // Another arrangement, then back: the first panes keep their apps.
        chrome()
        screen.click(s(R.string.split_layout_quad))
        assertEquals(4, viewModel.state.value.panes.size)
        chrome()
        screen.click(s(R.string.split_layout_two_columns))
        assertEquals(listOf("Music", "Maps"), viewModel.state.value.panes.map { it.app?.label })

        // Dragging the seam gives the first pane more room.
        val grid = viewModel.state.value.grid
        val seam = grid.dividers(1920, 720, 6, 200).single()
        viewModel.onSeamGrabbed()
        assertTrue(viewModel.state.value.dragging)
        viewModel.onSeamMoved(seam, 1200, 1920, 720, 6)
        viewModel.onSeamReleased()
        assertFalse(viewModel.state.value.dragging)
        assertNotEquals(grid.columns, viewModel.state.value.grid.columns)
        assertTrue(viewModel.state.value.grid.columns[0] > 0.6f)

        // Swap the two panes.
        chrome()
        screen.click(s(R.string.split_swap_panes))
        assertEquals(listOf("Maps", "Music"), viewModel.state.value.panes.map { it.app?.label })

        // Maximize the first: one pane, the other is kept aside.
        chrome()
        viewModel.openMenu(paneIds()[0])
        screen.settle()
        screen.click(s(R.string.split_maximize))
        assertEquals(PaneArrangement.SINGLE, viewModel.state.value.arrangement)
        assertEquals(listOf("Maps"), viewModel.state.value.panes.map { it.app?.label })
        // Back to two: refilled from the pane shown, then the ones kept aside in order (QUAD left two
        // empty panes there before Music).
        chrome()
        screen.click(s(R.string.split_layout_two_columns))
        assertEquals(listOf("Maps", null), viewModel.state.value.panes.map { it.app?.label })
        assertTrue(viewModel.state.value.stashed.any { it.app?.label == "Music" })

        // Add a pane, then close it.
        chrome()
        screen.click(s(R.string.split_add_pane))
        assertEquals(3, viewModel.state.value.panes.size)
        chrome()
        viewModel.openMenu(paneIds()[2])
        screen.settle()
        screen.click(s(R.string.split_close_pane))
        assertEquals(listOf("Maps", null), viewModel.state.value.panes.map { it.app?.label })

        // Exit: the session is kept and the resizable setting put back as it was (unset).
        chrome()
        screen.click(s(R.string.split_exit))
        assertEquals(1, closed)
        assertTrue(screen.until { "force_resizable_activities" !in resizable() })
        val saved = runBlocking { app.container.settingsRepository.splitSession.first() }
        assertEquals(listOf("com.example.maps", null), saved?.apps?.map { it?.packageName })

        // Leaving takes the screen out of the composition; coming back restores the session.
        activity.setContent { }
        screen.settle()
        show(activity)
        assertTrue(screen.until { viewModel.state.value.panes.map { it.app?.label } == listOf("Maps", null) })
    }
}
