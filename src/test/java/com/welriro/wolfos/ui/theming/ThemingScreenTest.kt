package com.welriro.wolfos.ui.theming

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.R
import com.welriro.wolfos.core.model.LampSetting
import com.welriro.wolfos.core.model.LampZone
import com.welriro.wolfos.core.model.ThemePalette
import com.welriro.wolfos.data.ambience.AmbienceResult
import com.welriro.wolfos.data.privilege.OnTheCar
import com.welriro.wolfos.data.settings.settingsDataStore
import com.welriro.wolfos.ui.home.ComposeWindows
import com.welriro.wolfos.ui.theme.AppLauncherTheme
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The Theming tab, composed directly (it lies behind the licence gate) with its view model built
 * from the app's container, against the car's stand-in: picking a palette syncs the ambient lamp,
 * and the lamp panel reads and writes the lamp through the probe.
 */
@RunWith(RobolectricTestRunner::class)
class ThemingScreenTest : OnTheCar() {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val container get() = app.container

    @Before fun emptyStore() = runBlocking<Unit> { app.settingsDataStore.edit { it.clear() } }

    /** Every window is read: dialogs live in windows of their own. */
    private val screen = ComposeWindows()
    private fun nodes() = screen.all()
    private fun texts() = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList() }

    private fun click(text: String) {
        var n: SemanticsNode? = nodes().firstOrNull { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        } ?: error("'$text' not shown in ${texts()}")
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        (n ?: error("'$text' takes no click")).config[SemanticsActions.OnClick].action!!.invoke()
    }

    private fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(25)
        }
        error("timed out waiting for $what; shown: ${texts()}")
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun log() = device.file("/data/local/tmp/device.log").readText()

    private fun open(): ThemingViewModel {
        assertTrue("connects to the car", runBlocking { container.privilege.connect() })
        val model = ThemingViewModel(container.settingsRepository, container.ambienceController)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AppLauncherTheme(darkTheme = true) { ThemingScreen(PaddingValues(), model = model) } }
        return model
    }

    @Test fun pickingAPaletteSyncsTheLamp() {
        val model = open()
        waitFor("the palettes") { s(R.string.palette_azure) in texts() }
        click(s(R.string.palette_azure))
        waitFor("the lamp write") {
            "write SET_INTERIOR_ATMOSPHERE_LAMP_COLOR_SET=31,SET_INTERIOR_ATMOSPHERE_LAMP_SWITCH=1" in log()
        }
        waitFor("synced") { (model.ambience.value as? AmbienceState.Done)?.result is AmbienceResult.Synced }
        waitFor("synced shown") { s(R.string.theming_ambience_synced) in texts() }
        assertEquals(ThemePalette.AZURE, runBlocking { container.settingsRepository.palette.first() })
    }

    private fun signals(vararg values: Pair<String, Int>) {
        val f = device.file("/data/device/byd")
        val names = values.map { it.first }.toSet()
        f.writeText((f.readLines().filter { it.substringBefore('=') !in names } + values.map { "${it.first}=${it.second}" })
            .joinToString("\n", postfix = "\n"))
    }

    @Test fun theLampPanelReadsAndWritesTheLamp() {
        signals(
            "SET_INTERIOR_ATMOSPHERE_LAMP_AREA" to 3, "SET_IAL_FRONT_COLOR" to 92, "SET_IAL_BACK_COLOR" to 40,
            "SET_IAL_FRONT_BRIGHTNESS" to 4, "SET_IAL_BACK_BRIGHTNESS" to 6, "SET_MUSIC_MODE_STATE" to 2,
            "0x33A7CAC2" to 1,
        )
        val model = open()
        waitFor("the lamp read") { model.lamp.value is LampState.Ready }
        val lamp = (model.lamp.value as LampState.Ready).lamp
        // Area 3, front 92 at raw 4, rear 40 at raw 6, music 2, night dimming 1.
        assertEquals(LampZone.WHOLE, lamp.zone)
        assertEquals(LampSetting(92, 3), lamp.front)
        assertEquals(LampSetting(40, 5), lamp.rear)
        assertEquals(false, lamp.musicSync)
        assertEquals(true, lamp.nightDimming)
        waitFor("60 % shown") { s(R.string.theming_lamp_brightness_value, 60) in texts() }

        model.setLampHue(LampZone.FRONT, 50)
        waitFor("the hue write") {
            "write SET_INTERIOR_ATMOSPHERE_LAMP_AREA_SET=1,SET_INTERIOR_ATMOSPHERE_LAMP_COLOR_SET=50" in log()
        }
        waitFor("the hue kept as the accent") { runBlocking { container.settingsRepository.accentHueStep.first() } == 50 }
        model.setLampBrightness(LampZone.FRONT, 1)
        waitFor("the brightness write") { "SET_INTERIOR_ATMOSPHERE_LAMP_BRIGHTNESS_SET=2" in log() }
        model.setLampMusicSync(true)
        waitFor("the music write") { "write SET_MUSIC_MODE_STATE_SET=1" in log() }
        model.setLampNightDimming(false)
        waitFor("the night dimming write") { "write 0xFDEA783A=2" in log() }

        // What the car now holds reads back.
        model.reloadLamp()
        waitFor("the lamp read again") {
            val again = (model.lamp.value as? LampState.Ready)?.lamp
            again != null && again.zone == LampZone.FRONT && again.front == LampSetting(50, 1) &&
                again.musicSync == true && again.nightDimming == false
        }
    }
}
