package com.welriro.wolfos.data.bubble

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.datastore.preferences.core.edit
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.MainActivity
import com.welriro.wolfos.core.model.UiMode
import com.welriro.wolfos.data.license.LicenseGate
import com.welriro.wolfos.data.settings.SettingsRepository.BubblePlace
import com.welriro.wolfos.data.settings.settingsDataStore
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/**
 * The floating bubble as the app runs it: [BubbleController] asks [BubbleService] to show or hide
 * it with the app's activities. The bubble lies behind the licence gate, so the controller is
 * started here with a gate that is open for the test.
 */
@RunWith(RobolectricTestRunner::class)
class BubbleServiceTest {
    private val app = RuntimeEnvironment.getApplication() as AppLauncherApplication
    private val settings get() = app.container.settingsRepository

    private fun idle(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (runCatching(done).getOrDefault(false)) return
            Thread.sleep(20)
        }
        error("timed out waiting for $what")
    }

    /** Hands the next start the controller asked for to the service, as Android would. */
    private fun deliverNextStart(): Intent {
        var intent: Intent? = null
        waitFor("a start of the bubble service") {
            intent = shadowOf(app).nextStartedService
            intent?.component?.className == BubbleService::class.java.name
        }
        Robolectric.buildService(BubbleService::class.java, intent).create().startCommand(0, 1)
        return intent!!
    }

    private fun bubbleView(): LinearLayout {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return views.filterIsInstance<LinearLayout>().last()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0).apply { setLocation(x, y) })
    }

    @Test fun theBubbleShowsInTheBackgroundHidesWithTheAppAndRemembersItsPlace() = runBlocking {
        app.settingsDataStore.edit { it.clear() }
        ShadowSettings.setCanDrawOverlays(true)
        settings.setBubble(true)
        settings.setUiMode(UiMode.PROFESSIONAL)
        shadowOf(app).clearStartedServices()
        BubbleController(app, settings, app.container.privilege, LicenseGate(settings, skipLicense = true)).start()

        // No activity of the app is started: the bubble shows.
        assertEquals(BubbleService.ACTION_SHOW, deliverNextStart().action)
        waitFor("the bubble drawn") { BubbleOverlay.isShown }

        // Dragged somewhere else, it keeps that place.
        val icon = bubbleView().getChildAt(0)
        touch(icon, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(icon, MotionEvent.ACTION_MOVE, 100f, 50f)
        touch(icon, MotionEvent.ACTION_UP, 100f, 50f)
        waitFor("the place stored") { runBlocking { settings.bubblePlace.first() } != null }
        val place = settings.bubblePlace.first()!!
        assertEquals(BubblePlace(124, 210), place)

        // A tap brings the app back.
        touch(icon, MotionEvent.ACTION_DOWN, 0f, 0f)
        touch(icon, MotionEvent.ACTION_UP, 0f, 0f)
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // An activity of the app comes to the front: the bubble hides.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        assertEquals(BubbleService.ACTION_HIDE, deliverNextStart().action)
        waitFor("the bubble hidden") { !BubbleOverlay.isShown }

        // It goes to the background again: the bubble is back where it was left.
        activity.pause().stop()
        deliverNextStart()
        waitFor("the bubble shown again") { BubbleOverlay.isShown }
        val params = bubbleView().layoutParams as android.view.WindowManager.LayoutParams
        assertEquals(place.x, params.x)
        assertEquals(place.y, params.y)

        // Turning the setting off stops the service and forgets the place.
        settings.setBubble(false)
        waitFor("the place forgotten") { runBlocking { settings.bubblePlace.first() } == null }
        waitFor("the service stopped") {
            shadowOf(app).nextStoppedService?.component?.className == BubbleService::class.java.name
        }
    }
}
