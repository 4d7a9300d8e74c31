package com.welriro.wolfos.data.engine

import android.app.Notification
import android.content.Intent
import com.welriro.wolfos.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The foreground service that keeps the engine sound playing, with its notification's Stop action. */
@RunWith(RobolectricTestRunner::class)
class EngineSoundServiceTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test fun itRunsInTheForegroundWithAStopAction() {
        val controller = Robolectric.buildService(EngineSoundService::class.java, Intent()).create()
        controller.startCommand(0, 1)
        val notification = shadowOf(controller.get()).lastForegroundNotification
        val title = notification.extras.getString(Notification.EXTRA_TITLE)
        assertEquals(app.getString(R.string.engine_notification_title, EngineProfiles.DEFAULT.name), title)
        val stop = notification.actions.single()
        assertEquals(app.getString(R.string.engine_stop), stop.title.toString())

        // The action comes back to the service, which stops the engine and itself.
        val stopIntent = shadowOf(stop.actionIntent).savedIntent
        assertEquals("com.welriro.wolfos.engine.STOP", stopIntent.action)
        controller.withIntent(stopIntent).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
