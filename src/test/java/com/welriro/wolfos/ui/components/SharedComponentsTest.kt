package com.welriro.wolfos.ui.components

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import com.welriro.wolfos.ui.theme.LocalAppShapes
import com.welriro.wolfos.ui.theme.LocalGlassPalette
import com.welriro.wolfos.ui.theme.LocalUiMode
import com.welriro.wolfos.ui.theme.professionalShapes
import com.welriro.wolfos.ui.theme.standardShapes
import com.welriro.wolfos.ui.util.label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app theme with the shared components, in both UI modes (with the shapes AppRoot picks for
 * each) and both brightnesses, read through the Compose semantics tree.
 */
@RunWith(RobolectricTestRunner::class)
class SharedComponentsTest {

    private fun composeRoot(v: View): ViewRootForTest? {
        if (v is ViewRootForTest) return v
        if (v is ViewGroup) for (i in 0 until v.childCount) composeRoot(v.getChildAt(i))?.let { return it }
        return null
    }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private class Shown(val nodes: List<SemanticsNode>) {
        fun byText(t: String) = nodes.firstOrNull { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == t } == true
        } ?: error("no node with text '$t' in ${nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.Text) }}")
        fun selected(t: String) = byText(t).config.getOrNull(SemanticsProperties.Selected) == true
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Composes the components under the theme as AppRoot provides it, and returns the screen. */
    private fun show(mode: UiMode, dark: Boolean): Pair<ComponentActivity, () -> Shown> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            AppLauncherTheme(darkTheme = dark) {
                CompositionLocalProvider(
                    LocalUiMode provides mode,
                    LocalAppShapes provides if (mode == UiMode.PROFESSIONAL) professionalShapes else standardShapes,
                ) {
                    var theme by remember { mutableStateOf(ThemeMode.SYSTEM) }
                    val palette = LocalGlassPalette.current
                    Column {
                        StatusPill(label = "Connected", color = palette.ok)
                        SegmentedGroup(
                            options = ThemeMode.entries,
                            selected = theme,
                            onSelect = { theme = it },
                            labelOf = { it.label() },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        GlassCard(Modifier.fillMaxWidth()) { SectionHeader("Inside the card") }
                        ActionChip(icon = Icons.Filled.Refresh, onClick = {}, contentDescription = "Retry")
                    }
                }
            }
        }
        idle()
        val root = composeRoot(activity.window.decorView) ?: error("no compose root")
        return activity to { Shown(all(root.semanticsOwner.unmergedRootSemanticsNode)) }
    }

    @Test fun componentsShowTheirLabelAndSelectionInBothModes() {
        for (mode in UiMode.entries) for (dark in listOf(true, false)) {
            val (activity, read) = show(mode, dark)
            val shown = read()
            assertNotNull(shown.byText("Connected"))
            // The group starts on the selected option; a tap moves the selection.
            val system = activity.getString(com.welriro.wolfos.R.string.theme_system)
            val light = activity.getString(com.welriro.wolfos.R.string.theme_light)
            assertTrue("$mode dark=$dark", shown.selected(system))
            assertFalse(shown.selected(light))
            shown.byText(light).config[SemanticsActions.OnClick].action!!.invoke()
            idle()
            val after = read()
            assertTrue("$mode dark=$dark", after.selected(light))
            assertFalse(after.selected(system))
            // An icon-only chip is announced by its description.
            assertTrue(after.nodes.any { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Retry") })
        }
    }

    @Test fun appPickerGridShowsOnlyTheAppsMatchingTheQuery() {
        val apps = listOf("Maps", "Music", "Camera").map { CarApp(it, "pkg.${it.lowercase()}", "Main", icon = null) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var query by mutableStateOf("")
        var chosen: CarApp? = null
        activity.setContent {
            AppLauncherTheme(darkTheme = false) {
                AppPickerGrid(apps = apps, query = query, onQueryChange = { query = it }, onChoose = { chosen = it })
            }
        }
        idle()
        val root = composeRoot(activity.window.decorView) ?: error("no compose root")
        fun shown() = Shown(all(root.semanticsOwner.unmergedRootSemanticsNode))
        fun labels() = shown().nodes.mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString { t -> t.text } }
        assertTrue(labels().containsAll(listOf("Maps", "Music", "Camera")))
        // Typing goes through the field to the caller, who holds the query.
        shown().nodes.first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("  mA "))
        idle()
        assertEquals("  mA ", query)
        assertEquals(listOf("Maps"), labels().filter { it in listOf("Maps", "Music", "Camera") })
        var tile: SemanticsNode? = shown().byText("Maps")
        while (tile != null && tile.config.getOrNull(SemanticsActions.OnClick) == null) tile = tile.parent
        tile!!.config[SemanticsActions.OnClick].action!!.invoke()
        assertEquals("pkg.maps", chosen?.packageName)
        query = "zzz"
        idle()
        assertNotNull(shown().byText(activity.getString(com.welriro.wolfos.R.string.screen_target_no_match)))
    }

    @Test fun cardPaddingFollowsTheUiModeShapes() {
        for (mode in UiMode.entries) {
            val (activity, read) = show(mode, dark = true)
            val header = read().byText("Inside the card")
            val density = activity.resources.displayMetrics.density
            val pad = (if (mode == UiMode.PROFESSIONAL) professionalShapes else standardShapes).cardPad.value * density
            // The header sits the card's padding in from the card's left edge (the card starts at 0).
            assertEquals("$mode", pad, header.boundsInRoot.left, 0.5f)
        }
        assertTrue(professionalShapes.cardPad < standardShapes.cardPad)
    }
}
