package com.welriro.wolfos.ui.home

import com.welriro.wolfos.core.model.AppFilter
import com.welriro.wolfos.core.model.CarApp
import com.welriro.wolfos.core.model.CarDisplay
import com.welriro.wolfos.core.model.DisplayKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The Apps tab's list rules: filter and search, install targets, the display taps open on. */
@RunWith(RobolectricTestRunner::class)
class HomeRulesTest {
    private val maps = CarApp("Maps", "com.example.maps", ".Main", null)
    private val music = CarApp("Music", "com.example.music", ".Player", null)
    private val settings = CarApp("Settings", "com.android.settings", ".Settings", null, isSystem = true)
    private val state = HomeUiState(apps = listOf(maps, music, settings))

    private fun display(id: Int, user: Int?, presentation: Boolean = true) = CarDisplay(
        id, if (id == 0) DisplayKind.CENTER_STACK else DisplayKind.OTHER, "d$id", 1920, 720,
        isDefault = id == 0, isPresentationCapable = presentation, userId = user,
    )

    @Test
    fun filterAndSearch() {
        assertEquals(listOf(maps, music, settings), state.visibleApps)
        assertEquals(listOf(maps, music), state.copy(filter = AppFilter.NORMAL).visibleApps)
        assertEquals(listOf(settings), state.copy(filter = AppFilter.SYSTEM).visibleApps)
        // Label or package, any case, trimmed; a blank query matches all.
        assertEquals(listOf(music), state.copy(query = " MUS ").visibleApps)
        assertEquals(listOf(maps, music), state.copy(query = "example").visibleApps)
        assertEquals(3, state.copy(query = "   ").visibleApps.size)
        assertTrue(state.copy(query = "music", filter = AppFilter.SYSTEM).visibleApps.isEmpty())
    }

    @Test
    fun installTargetsAreOnePerUser() {
        val displays = listOf(display(0, 0), display(1, 0), display(2, 10), display(3, 10), display(4, 11, presentation = false))
        assertEquals(listOf(0, 2), HomeUiState(displays = displays).installTargets.map { it.displayId })
    }

    @Test
    fun selectedDisplayFallsBackToTheFirst() {
        val displays = listOf(display(0, 0), display(2, 10))
        assertEquals(2, HomeUiState(displays = displays, selectedDisplayId = 2).selectedDisplay?.displayId)
        assertEquals(0, HomeUiState(displays = displays, selectedDisplayId = 7).selectedDisplay?.displayId)
        assertNull(HomeUiState().selectedDisplay)
    }

    @Test
    fun refreshingUntilAppsAndDisplaysAreIn() {
        assertTrue(HomeUiState().isRefreshing)
        assertTrue(HomeUiState(isLoading = false).isRefreshing)
        assertFalse(HomeUiState(isLoading = false, displaysLoaded = true).isRefreshing)
        assertTrue(HomeUiState(isLoading = false, displaysLoaded = true, refreshing = true).isRefreshing)
    }
}
