package com.welriro.wolfos.data.cardata

import com.welriro.wolfos.core.model.CarMetricLevel
import com.welriro.wolfos.core.model.VehicleMetric
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.welriro.wolfos.data.privilege.PrivilegeManager

/** The parsers and scales the Dashboard's readings rest on. */
@RunWith(RobolectricTestRunner::class)
class VehicleParsingTest {

    @Test fun bydProbeOutputDropsTheSentinelsAndMalformedLines() {
        val parsed = BydAutoSource.parse(
            "STATISTIC_SPEED_SIG_VDIS=72\nAC_TEMP_OUT=-5\nFOO=-999999\nBAR=-10086\n# note\n=3\nX=abc\nSPEED=1\nSPEED=2\n",
        )
        assertEquals(mapOf("STATISTIC_SPEED_SIG_VDIS" to 72, "AC_TEMP_OUT" to -5, "SPEED" to 2), parsed)
        assertTrue(BydAutoSource.isUnavailable(-10_000))
        assertTrue(BydAutoSource.isUnavailable(0xFFFF))
        assertFalse(BydAutoSource.isUnavailable(-40))
    }

    @Test fun carServiceAnswersReadTheValueLineOrTheLastPlainNumber() {
        val source = CarServiceSource(PrivilegeManager(RuntimeEnvironment.getApplication()))
        assertEquals(10.0, source.parseValue("Property 0x11600207\n  value: 10\n")!!, 0.0)
        assertEquals(27.5, source.parseValue("areaId: 0\nvalue : [27.5]\n")!!, 0.0)
        assertEquals(48.0, source.parseValue("status 0x0\nreading 48\n")!!, 0.0)
        assertNull(source.parseValue("Property PERF_VEHICLE_SPEED not supported (value 0)"))
        assertNull(source.parseValue("Unknown property: FOO"))
        // m/s shows as km/h, ml as litres.
        assertEquals("36", source.format(VehicleMetric.SPEED, 10.0))
        assertEquals("27.5", source.format(VehicleMetric.FUEL_LEVEL, 27_500.0))
    }

    @Test fun levelsFollowTheCoolantAndChargeLimits() {
        assertEquals(CarMetricLevel.NORMAL, VehicleScales.levelFor(VehicleMetric.COOLANT_TEMP, 99.9, null))
        assertEquals(CarMetricLevel.WARNING, VehicleScales.levelFor(VehicleMetric.COOLANT_TEMP, 100.0, null))
        assertEquals(CarMetricLevel.CRITICAL, VehicleScales.levelFor(VehicleMetric.COOLANT_TEMP, 112.0, null))
        assertEquals(CarMetricLevel.NORMAL, VehicleScales.levelFor(VehicleMetric.FUEL_LEVEL, 30.0, 0.26f))
        assertEquals(CarMetricLevel.WARNING, VehicleScales.levelFor(VehicleMetric.FUEL_LEVEL, 15.0, 0.25f))
        assertEquals(CarMetricLevel.CRITICAL, VehicleScales.levelFor(VehicleMetric.EV_BATTERY_LEVEL, 6.0, 0.10f))
        assertEquals(CarMetricLevel.NORMAL, VehicleScales.levelFor(VehicleMetric.EV_BATTERY_LEVEL, 6.0, null))
        assertFalse(VehicleScales.isPlausible(VehicleMetric.SPEED, 401.0))
        assertFalse(VehicleScales.isPlausible(VehicleMetric.ENGINE_RPM, Double.NaN))
        assertTrue(VehicleScales.isPlausible(VehicleMetric.OUTSIDE_TEMP, -5.0))
    }
}
