package com.welriro.wolfos.data.settings

import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.core.model.ClockFormat
import com.welriro.wolfos.core.model.DateDisplayFormat
import com.welriro.wolfos.core.model.FileIconSize
import com.welriro.wolfos.core.model.ThemeAccent
import com.welriro.wolfos.core.model.ThemeMode
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.update.UpdateSnooze
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SettingsRepositoryTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = SettingsRepository(context)

    @Before fun emptyStore() = runBlocking<Unit> { context.settingsDataStore.edit { it.clear() } }

    @Test fun freshStoreReadsTheDefaultsTheReadersStartFrom() = runBlocking {
        assertEquals(ThemeMode.SYSTEM, settings.themeMode.first())
        assertEquals(UiMode.PROFESSIONAL, settings.uiMode.first())
        assertEquals(ClockFormat.HOUR_24, settings.clockFormat.first())
        assertEquals(DateDisplayFormat.NUMERIC_DAY_FIRST, settings.dateFormat.first())
        assertEquals(FileIconSize.DEFAULT, settings.fileIconSize.first())
        assertEquals(ThemePalette.EMBER, settings.palette.first())
        assertNull(settings.accentHueStep.first())
        assertEquals(ThemeAccent.of(ThemePalette.EMBER), settings.themeAccent.first())
        assertEquals(listOf(true, true, true, true, true), listOf(
            settings.screenSwipe.first(), settings.wheelSkip.first(), settings.bubble.first(),
            settings.keepRunning.first(), settings.passengerAmbient.first(),
        ))
        assertEquals(2, settings.screenSwipeFingers.first())
        assertEquals(100, settings.passengerBrightness.first())
        assertEquals(100, settings.clusterOpacity.first())
        assertEquals(0, settings.clusterVignette.first())
    }

    @Test fun choicesPersistAndReadBack() = runBlocking {
        settings.setThemeMode(ThemeMode.LIGHT)
        settings.setUiMode(UiMode.STANDARD)
        settings.setClockFormat(ClockFormat.entries.last())
        settings.setFileIconSize(FileIconSize.of(88))
        settings.setClusterOpacity(150)
        settings.setScreenSwipeFingers(9)
        settings.setUpdateSnooze(UpdateSnooze(9, 1234L))
        // A second repository reads the same file, as after a restart.
        val again = SettingsRepository(context)
        assertEquals(ThemeMode.LIGHT, again.themeMode.first())
        assertEquals(UiMode.STANDARD, again.uiMode.first())
        assertEquals(ClockFormat.entries.last(), again.clockFormat.first())
        assertEquals(88, again.fileIconSize.first().iconDp)
        assertEquals(100, again.clusterOpacity.first())
        assertEquals(4, again.screenSwipeFingers.first())
        assertEquals(UpdateSnooze(9, 1234L), again.updateSnooze.first())
    }

    @Test fun customHueIsNullUntilSetAndClearedByAPaletteChange() = runBlocking {
        settings.setAccentHueStep(12)
        assertEquals(12, settings.accentHueStep.first())
        assertEquals(ThemeAccent.forHueStep(12), settings.themeAccent.first())
        settings.setPalette(ThemePalette.entries.last())
        assertNull(settings.accentHueStep.first())
        assertEquals(ThemeAccent.of(ThemePalette.entries.last()), settings.themeAccent.first())
    }

    @Test fun connectRecordKeepsTheVerdictOnNullAndClearsThePid() = runBlocking {
        settings.recordConnect(adbdPid = 321, at = 10L, verdict = "STARTED_WITH_CAR")
        settings.recordConnect(adbdPid = null, at = 20L, verdict = null)
        val record = settings.bootRecord.first()
        assertEquals("STARTED_WITH_CAR", record.verdict)
        assertNull(record.lastAdbdPid)
        assertEquals(20L, record.lastConnectAt)
    }

    @Test fun nullOriginalAndForgottenPlaceRemoveTheirKeys() = runBlocking {
        settings.setResizableOriginal("1")
        assertEquals("1", settings.resizableOriginal.first())
        settings.setResizableOriginal(null)
        assertNull(settings.resizableOriginal.first())
        settings.setBubblePlace(5, 6)
        assertEquals(SettingsRepository.BubblePlace(5, 6), settings.bubblePlace.first())
        settings.clearBubblePlace()
        assertNull(settings.bubblePlace.first())
        assertTrue(settings.bubble.first())
    }
}
