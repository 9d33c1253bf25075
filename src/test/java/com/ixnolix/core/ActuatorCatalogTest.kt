/*
 * Tests the actuator catalog, the safety guard that vets a command against live telemetry, and the
 * decoder for the ECU's replies. A fixed clock now and a telemetry builder with calm defaults
 * (speed 0, 12.6 V, sampled at now) let each case change one input. failing reads back which check
 * ids failed. The decoder cases feed raw adapter text, including line endings and the prompt, and
 * check success, the negative-response code and the message.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ActuatorCatalogTest {
    private val now = 10_000L
    private fun telemetry(rpm: Int, speed: Int = 0, voltage: Double = 12.6, at: Long = now) =
        Telemetry(rpm = rpm, speedKph = speed, coolantC = 90, voltage = voltage, sampledAtMillis = at)

    /**
     * Returns the ids of the failed checks in the guard's order; an empty list means every check
     * passed.
     */
    private fun failing(actuator: ActuatorDefinition, telemetry: Telemetry?, real: Boolean = true) =
        ActuatorSafetyGuard.evaluate(actuator, telemetry, real, now).filterNot { it.passed }.map { it.id }

    @Test
    fun catalogListsAllTestsWithDistinctIdsAndCylinderCommands() {
        val all = ActuatorCatalog.ALL_ACTUATORS
        // Thirteen definitions, with no id repeated.
        assertEquals(13, all.size)
        assertEquals(all.size, all.map { it.id }.toSet().size)
        // Exactly four cylinder tests, in order cylinder_kill_1 to cylinder_kill_4.
        assertEquals((1..4).map { "cylinder_kill_$it" }, all.filter { it.category == ActuatorCategory.CYLINDERS }.map { it.id })
        val twelve = ActuatorCatalog.createCylinderTest(12)
        // Cylinder 12 appears as hex 0C; the start and stop commands differ only in their last
        // byte, 03 versus 00.
        assertEquals("2F020C03", twelve.commandCodeBytes)
        assertEquals("2F020C00", twelve.stopCodeBytes)
        assertEquals(EngineSafetyRequirement.KOER, twelve.safetyRequirement)
        assertEquals(TargetEcuModule.PCM_ENGINE, twelve.targetEcu)
    }

    @Test
    fun guardAllowsEngineOffOutputOnlyWithEngineStopped() {
        val checks = ActuatorSafetyGuard.evaluate(ActuatorCatalog.FUEL_PUMP_RELAY, telemetry(rpm = 0), true, now)
        // An engine-off output is checked in this order: fresh data, stopped vehicle, battery,
        // then engine off.
        assertEquals(listOf("telemetry_fresh", "speed_zero", "battery_voltage", "engine_koeo"), checks.map { it.id })
        assertTrue(ActuatorSafetyGuard.canExecute(checks))
        // At 800 RPM only the engine-off check fails.
        assertEquals(listOf("engine_koeo"), failing(ActuatorCatalog.FUEL_PUMP_RELAY, telemetry(rpm = 800)))
    }

    @Test
    fun guardRulesForIdleSpeedVoltageFreshnessAndNoData() {
        val cylinder = ActuatorCatalog.createCylinderTest(1)
        assertEquals(emptyList<String>(), failing(cylinder, telemetry(rpm = 500)))
        // The engine-running cylinder test passes at 500 RPM and fails at 2501, so its RPM limit
        // lies between the two.
        assertEquals(listOf("engine_koer"), failing(cylinder, telemetry(rpm = 2501)))
        // 3 km/h and 11.4 V each fail their own check.
        assertEquals(listOf("speed_zero", "battery_voltage"), failing(ActuatorCatalog.HORN_TEST, telemetry(rpm = 0, speed = 3, voltage = 11.4)))
        // Sampled 3501 ms before now, which the guard treats as stale.
        val stale = telemetry(rpm = 0, at = now - 3_501)
        assertEquals(listOf("telemetry_fresh"), failing(ActuatorCatalog.GAUGE_SWEEP, stale))
        // With real = false, the freshness check passes on the same stale sample.
        assertEquals(emptyList<String>(), failing(ActuatorCatalog.GAUGE_SWEEP, stale, real = false))
        // With no telemetry, all four checks fail.
        assertEquals(4, failing(ActuatorCatalog.FUEL_PUMP_RELAY, null).size)
        // An empty list of checks never permits execution.
        assertFalse(ActuatorSafetyGuard.canExecute(emptyList()))
    }

    @Test
    fun decodesActuatorReplies() {
        val fan = ActuatorCatalog.RADIATOR_FAN_LOW
        // Lowercase hex with CR, LF and the prompt is normalised to spaced uppercase bytes in
        // rawResponse.
        val positive = ActuatorResponseDecoder.decode("6f 01 01 03\r\n>", fan)
        assertTrue(positive.success)
        assertEquals("6F 01 01 03", positive.rawResponse)
        assertNull(positive.errorCode)
        // A 7F data byte in a positive reply is no negative response.
        assertTrue(ActuatorResponseDecoder.decode("6F 01 7F 03 00\r>", fan).success)
        // 7F, then the service byte 2F, then code 33, makes a negative reply.
        val denied = ActuatorResponseDecoder.decode("7F 2F 33>", fan)
        assertFalse(denied.success)
        assertEquals(0x33, denied.errorCode)
        assertTrue(denied.message.contains("0x33"))
        // A code the decoder has no text for gets the generic manufacturer message.
        assertEquals("Respuesta negativa del fabricante NRC 0x99", ActuatorResponseDecoder.decode("7F 2F 99", fan).message)
        val noData = ActuatorResponseDecoder.decode("NO DATA\r>", fan)
        assertFalse(noData.success)
        assertNull(noData.errorCode)
        // A negative reply followed by an error word yields a message mentioning NO DATA.
        assertTrue(ActuatorResponseDecoder.decode("7F 2F 33 CAN ERROR", fan).message.contains("NO DATA"))
        // A negative reply naming another service, 31, still reports its code.
        assertTrue(ActuatorResponseDecoder.decode("7F 31 78", fan).message.contains("0x78"))
    }
}
