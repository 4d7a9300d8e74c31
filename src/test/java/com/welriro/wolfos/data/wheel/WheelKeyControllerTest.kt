package com.welriro.wolfos.data.wheel

import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.settings.settingsDataStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Steering-wheel skip as the app runs it, against the car's stand-in: a next or previous key
 * swipes the feed app in front. It lies behind the licence gate, so the controller is started
 * here with a gate that is open for the test.
 */
@RunWith(RobolectricTestRunner::class)
class WheelKeyControllerTest : OnTheCar() {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container

    companion object {
        private val LISTING = """
            add device 1: /dev/input/event2
              name:     "goodix_ts"
              events:
                ABS (0003): ABS_MT_POSITION_X     : value 0, min 0, max 1919, fuzz 0, flat 0, resolution 0
              input props:
                INPUT_PROP_DIRECT
            add device 2: /dev/input/event4
              name:     "byd_steering_keys"
              events:
                KEY (0001): KEY_VOLUMEDOWN        KEY_VOLUMEUP          KEY_NEXTSONG
                            010e                  010c
              input props:
                <none>
            add device 3: /dev/input/event5
              name:     "gpio_keys"
              events:
                KEY (0001): KEY_POWER
        """.trimIndent()
    }

    private fun log() = device.file("/data/local/tmp/device.log").readText()

    @Test fun aWheelKeySwipesTheFeedAppInFront() = runBlocking<Unit> {
        app.settingsDataStore.edit { it.clear() }
        // A feed app is in front on the centre screen (1920x1080 on the unit, state display_sizes).
        device.file("/data/device/tasks").writeText("100 0 0 com.zhiliaoapp.musically/.MainActivity\n")
        container.settingsRepository.setWheelSkip(true)
        WheelKeyController(app, container.privilege, container.settingsRepository,
            LicenseGate(container.settingsRepository, skipLicense = true)).start()
        waitForUnit("the key stream") { "getevent -ql" in log() }

        device.file("/data/device/key_events").writeText("/dev/input/event4: EV_KEY       KEY_NEXTSONG         DOWN\n")
        waitForUnit("the next swipe") { "input -d 0 swipe 960 810 960 270 250" in log() }
        // A key without a label comes as its hex code.
        device.file("/data/device/key_events").writeText("/dev/input/event4: EV_KEY       010c                 DOWN\n")
        waitForUnit("the previous swipe") { "input -d 0 swipe 960 270 960 810 250" in log() }
    }

    @Test fun keyDevicesAndPresses() {
        val devices = parseKeyDevices(LISTING)
        assertEquals(listOf("/dev/input/event2", "/dev/input/event4", "/dev/input/event5"), devices.map { it.path })
        assertEquals(true, devices[0].touch)
        assertEquals(setOf("KEY_VOLUMEDOWN", "KEY_VOLUMEUP", "KEY_NEXTSONG", "010e", "010c"), devices[1].keys)
        // Only the device with a wheel key, unless none has one.
        assertEquals(listOf("/dev/input/event4"), wheelKeyNodes(devices))
        assertEquals(listOf("/dev/input/event5"), wheelKeyNodes(devices.filter { it.path != "/dev/input/event4" }))
        assertEquals(setOf("KEY_NEXTSONG", "00a3"), WheelKey(163, "KEY_NEXTSONG").tokens)

        val nodes = setOf("/dev/input/event4")
        assertEquals(1, WheelKeyController.parseKeyPress("/dev/input/event4: EV_KEY KEY_NEXTSONG DOWN", nodes))
        assertEquals(1, WheelKeyController.parseKeyPress("/dev/input/event4: EV_KEY 010e DOWN", nodes))
        assertEquals(-1, WheelKeyController.parseKeyPress("/dev/input/event4: EV_KEY KEY_PREVIOUSSONG DOWN", nodes))
        assertNull(WheelKeyController.parseKeyPress("/dev/input/event4: EV_KEY KEY_NEXTSONG UP", nodes))
        assertNull(WheelKeyController.parseKeyPress("/dev/input/event4: EV_KEY KEY_VOLUMEUP DOWN", nodes))
        assertNull(WheelKeyController.parseKeyPress("/dev/input/event2: EV_KEY KEY_NEXTSONG DOWN", nodes))
        assertNull(WheelKeyController.parseKeyPress("/dev/input/event4: EV_SYN SYN_REPORT 00000000", nodes))
    }
}
