package com.welriro.wolfos.data.mirror

import android.os.Bundle
import com.welriro.wolfos.AppLauncherApplication
import com.welriro.wolfos.data.privilege.OnTheCar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBinder

/**
 * The `<package>.mirror` provider as MirrorHostDaemon reaches it: `call("attach", {host})`
 * hands the binder to the container's MirrorHostClient and answers the anchor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MirrorHostProviderTest : OnTheCar() {

    private val app get() = RuntimeEnvironment.getApplication() as AppLauncherApplication

    private fun provider() =
        Robolectric.setupContentProvider(MirrorHostProvider::class.java, app.packageName + ".mirror")

    private fun hostExtras(host: MirrorHost) = Bundle().apply { putBinder(MirrorHostDaemon.KEY_HOST, host) }

    @Test
    fun attachHandsTheLaunchedHostToTheClient() = runBlocking {
        val client = app.container.mirrorHostClient
        assertTrue(app.container.privilege.connect())
        val provider = provider()
        ShadowBinder.setCallingUid(SHELL_UID)
        val host = MirrorHost(app)

        // Nobody asked for a host yet: refused.
        assertNull(provider.call(MirrorHostDaemon.METHOD_ATTACH, null, hostExtras(host)))

        // The client launches the daemon on the unit and waits for it; the daemon's call arrives.
        val warm = async(Dispatchers.IO) { client.warm() }
        val log = device.file("/data/local/tmp/device.log")
        // device.log lines are "<time> <tool> <args>".
        fun launches() = log.readLines().filter { it.split(' ').getOrNull(1) == "app_process" && "MirrorHostDaemon" in it }
        val deadline = System.currentTimeMillis() + 5_000
        while (launches().isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
        val launch = launches().single()
        assertTrue(launch, launch.contains("--nice-name=wolfos_mirror com.welriro.wolfos.data.mirror.MirrorHostDaemon "))
        assertTrue(launch, launch.endsWith(" ${app.packageName}.mirror"))

        val reply = provider.call(MirrorHostDaemon.METHOD_ATTACH, null, hostExtras(host))
        assertNotNull(reply?.getBinder(MirrorHostDaemon.KEY_ANCHOR))
        assertTrue(warm.await())
        assertSame(host, client.peek())
    }

    @Test
    fun attachFromAnAppUidIsRefused() {
        val provider = provider()
        ShadowBinder.setCallingUid(10_123)
        assertNull(provider.call(MirrorHostDaemon.METHOD_ATTACH, null, hostExtras(MirrorHost(app))))
    }

    companion object {
        private const val SHELL_UID = 2000
    }
}
