package com.welriro.wolfos.data.sound

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/**
 * The outside speaker is held by holders, switched on once, and off a moment after the last lets go.
 * Run under Robolectric: the coroutines it starts load Android's exception pre-handler.
 */
@RunWith(RobolectricTestRunner::class)
class OutsideSpeakerRouterTest {
    private class Switch(var answer: Boolean = true) : OutsideSwitch {
        val calls = mutableListOf<Boolean>()
        override suspend fun switch(on: Boolean): Boolean { calls += on; return answer }
    }

    private class Memory(var on: Boolean = false) : OutsideMemory {
        override suspend fun leftOn() = on
        override suspend fun setLeftOn(on: Boolean) { this.on = on }
    }

    private fun router(switch: Switch, memory: Memory = Memory()) =
        OutsideSpeakerRouter(switch, memory, CoroutineScope(SupervisorJob() + Dispatchers.IO), lingerMs = 100)

    @Test fun holdersShareOneSwitchAndItLingersAfterTheLast() = runBlocking {
        val switch = Switch()
        val memory = Memory()
        val router = router(switch, memory)
        // Let its start-up check pass first.
        delay(100)
        assertTrue(router.hold("engine"))
        assertTrue(router.hold("board"))
        assertEquals(listOf(true), switch.calls)
        assertEquals(OutsideState.ON, router.state.value)
        assertTrue("remembered as left on", memory.on)
        router.release("engine")
        router.release("board")
        assertEquals(OutsideState.ON, router.state.value)
        delay(400)
        assertEquals(listOf(true, false), switch.calls)
        assertEquals(OutsideState.OFF, router.state.value)
        assertFalse(memory.on)
    }

    @Test fun aHoldWithinTheLingerKeepsItOn() = runBlocking {
        val switch = Switch()
        val router = router(switch)
        router.hold("a")
        router.release("a")
        router.hold("b")
        delay(300)
        assertEquals(listOf(true), switch.calls)
        assertEquals(OutsideState.ON, router.state.value)
    }

    @Test fun theStartUpCheckLeavesASwitchThisRunTurnedOn() = runBlocking {
        val switch = Switch()
        // The start-up check waits behind a gate until a hold has come and gone.
        val gate = CountDownLatch(1)
        val thread = Executors.newSingleThreadExecutor().apply { execute { gate.await() } }
        val scope = CoroutineScope(SupervisorJob() + thread.asCoroutineDispatcher())
        val router = OutsideSpeakerRouter(switch, Memory(), scope, lingerMs = 2_000)
        router.hold("a")
        router.release("a")
        gate.countDown()
        delay(300)
        thread.shutdownNow()
        assertEquals("still lingering", listOf(true), switch.calls)
    }

    @Test fun anUnansweredSwitchIsUnreachable() = runBlocking {
        val router = router(Switch(answer = false))
        assertFalse(router.hold("talk"))
        assertEquals(OutsideState.UNREACHABLE, router.state.value)
    }

    @Test fun aSwitchLeftOnByAnEarlierRunIsTurnedOff() = runBlocking {
        val switch = Switch()
        val memory = Memory(on = true)
        router(switch, memory)
        delay(300)
        assertEquals(listOf(false), switch.calls)
        assertFalse(memory.on)
    }
}
