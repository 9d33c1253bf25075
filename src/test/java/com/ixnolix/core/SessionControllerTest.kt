/*
 * Exercises SessionController against a hand-driven clock. The controller reads the private now
 * field through its constructor lambda, and advance moves that clock and then calls tick, so every
 * timed phase (fault scan, cylinder test) moves forward only when a test advances it. Each test
 * builds a fresh controller and reads the latest snapshot through state. It then asserts phase,
 * telemetry, faults, results, messages and the newest-first event list after each call.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionControllerTest {
    private var now = 0L
    private val controller = SessionController { now }
    private val state get() = controller.state.value

    /**
     * Steps matter: advance(1_000, steps = 4) gives four ticks a second apart, not one tick after
     * four seconds. The second test shows that a single 2.6 s gap ends a running test.
     */
    private fun advance(millis: Long, steps: Int = 1) = repeat(steps) {
        now += millis
        controller.tick()
    }

    @Test
    fun demoSessionConnectsScansTestsCylinderAndDisconnects() {
        controller.connectDemo()
        assertEquals(SessionPhase.READY, state.phase)
        assertEquals(824, state.telemetry!!.rpm)
        assertTrue(state.canStartTest)

        controller.scanFaults()
        assertEquals(SessionPhase.SCANNING, state.phase)
        // The demo scan finishes between 1 000 and 1 500 ms. At 1 s no fault is listed yet, and at
        // 1.5 s the phase is back to READY with two codes.
        advance(1_000)
        assertTrue(state.faults.isEmpty())
        advance(500)
        assertEquals(SessionPhase.READY, state.phase)
        assertEquals(listOf("P0303", "P0171"), state.faults.map { it.code })

        val baseline = state.telemetry!!.rpm
        controller.startCylinderTest(3)
        assertEquals(SessionPhase.TESTING, state.phase)
        // The demo test lasts five seconds. After one tick at 1 s, remaining is 4 and progress is
        // 1/5 = 0.2, and rpm sits about 63 below the baseline, within -5 to +7 of that drop.
        advance(1_000)
        val test = state.activeTest!!
        assertEquals(4, test.remainingSeconds)
        assertEquals(0.2f, test.progress, 1e-6f)
        assertTrue(state.telemetry!!.rpm in baseline - 63 - 5..baseline - 63 + 7)
        advance(1_000, steps = 4)
        assertNull(state.activeTest)
        // After the fifth second the test ends and records the same 63 rpm drop as completed.
        assertEquals(listOf(CylinderResult(3, 63, true)), state.cylinderResults)
        assertEquals("Balance simulado del cilindro 3 completado.", state.message)

        controller.disconnect()
        assertFalse(state.isConnected)
        assertNull(state.telemetry)
        assertEquals("Simulador desconectado.", state.events.first().text)
    }

    @Test
    fun staleDataOrRestoreStopsTestWithoutDrop() {
        controller.connectDemo()
        controller.startCylinderTest(1)
        // One tick after a 2.6 s gap ends the running test with a zero drop marked incomplete, and
        // the phase returns to READY.
        now += 2_600
        controller.tick()
        assertEquals(listOf(CylinderResult(1, 0, false)), state.cylinderResults)
        assertEquals(SessionPhase.READY, state.phase)
        controller.startCylinderTest(2)
        // Restoring control mid-test likewise appends an incomplete result rather than a completed
        // one.
        controller.restoreControl()
        assertEquals(listOf(false, false), state.cylinderResults.map { it.completed })
    }

    @Test
    fun testRequestsOutsideReadyDemoAreRefused() {
        // Before any connection, a test request creates no test and no safety check passes.
        controller.startCylinderTest(1)
        assertNull(state.activeTest)
        assertFalse(state.safetyChecks.any { it.passed })
        controller.connectDemo()
        controller.startCylinderTest(5)
        assertEquals("El cilindro seleccionado no existe en el perfil demo.", state.message)
        controller.scanFaults()
        // Going to the background during a demo scan returns to READY, and the scan yields no
        // faults even two seconds later.
        controller.onBackground()
        assertEquals(SessionPhase.READY, state.phase)
        advance(2_000)
        assertTrue(state.faults.isEmpty())
    }

    @Test
    fun realProfileScansThroughAdapterResultsAndBlocksTests() {
        // A non-demo profile connected through connectReal cannot start tests, and its scan stays
        // in SCANNING through any number of ticks until setRealFaults supplies the result.
        controller.setProfile(VehicleProfile(displayName = "Real", isDemo = false))
        controller.connectReal("OBDII")
        assertFalse(state.canStartTest)
        controller.startCylinderTest(1)
        assertNull(state.activeTest)
        controller.scanFaults()
        advance(5_000)
        // Leaving the screen does not end a real scan, which the adapter's reply finishes.
        controller.onBackground()
        assertEquals(SessionPhase.SCANNING, state.phase)
        controller.setRealFaults(listOf(ObdFaultDatabase.describe("P0171")))
        assertEquals(SessionPhase.READY, state.phase)
        // Reporting a fault puts a WARNING event at the head of the list.
        assertEquals(EventLevel.WARNING, state.events.first().level)
        controller.setFreezeFrame(FreezeFrameData(dtc = "P0171"))
        controller.clearRealFaults()
        assertTrue(state.faults.isEmpty())
        assertNull(state.freezeFrame)
        // A read that ends after a disconnect leaves the session disconnected.
        controller.scanFaults()
        controller.disconnect()
        controller.setRealFaults(emptyList())
        assertFalse(state.isConnected)
    }

    @Test
    fun timelineKeepsNewestFortyEvents() {
        // With no connection each scan request still logs an event. Of 45, the newest 40 survive
        // with ids 45 down to 6, so ids 1 to 5 were dropped.
        repeat(45) { controller.scanFaults() }
        assertEquals(40, state.events.size)
        assertEquals(45L, state.events.first().id)
        assertEquals(6L, state.events.last().id)
    }
}
