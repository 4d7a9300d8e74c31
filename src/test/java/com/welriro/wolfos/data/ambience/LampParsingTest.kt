package com.welriro.wolfos.data.ambience

import com.welriro.wolfos.core.model.AmbientLampState
import com.welriro.wolfos.core.model.LampHue
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemePalette
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lamp's colour steps and its zones' settings (the probe's answers are read in ThemingScreenTest). */
class LampParsingTest {

    @Test fun eachPaletteMapsToItsLampStep() {
        val steps = ThemePalette.entries.associateWith { LampHue.stepForRgb(it.ambienceRgb) }
        assertEquals(
            mapOf(
                ThemePalette.EMBER to 92, ThemePalette.AZURE to 31, ThemePalette.VERDANT to 45,
                ThemePalette.VIOLET to 5, ThemePalette.CRIMSON to 105, ThemePalette.AQUA to 35,
            ),
            steps,
        )
    }

    @Test fun lampZonesAndTheirSettings() {
        assertEquals(LampZone.WHOLE, LampZone.fromRaw(3))
        val lamp = AmbientLampState(LampZone.FRONT, LampSetting(10, 1), LampSetting(20, 2), null, null)
        assertEquals(LampSetting(20, 2), lamp.settingFor(LampZone.REAR))
        assertEquals(LampSetting(10, 1), lamp.settingFor(LampZone.WHOLE))
        // A change to the whole lamp reaches both channels, each from its own setting.
        val whole = lamp.withSetting(LampZone.WHOLE) { it.copy(brightnessLevel = 4) }
        assertEquals(LampSetting(10, 4), whole.front)
        assertEquals(LampSetting(20, 4), whole.rear)
        assertEquals(lamp.rear, lamp.withSetting(LampZone.FRONT) { it.copy(hueStep = 1) }.rear)
    }
}
