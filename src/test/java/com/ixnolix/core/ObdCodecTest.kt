/*
 * Tests ObdCodec's decoders for OBD-II replies, built as DiagnosticPayload byte lists by p, and
 * ObdFaultDatabase's descriptions. Each reply opens with the request's service plus 0x40 (41 live
 * data, 42 freeze frame, 43 stored codes, 44 clear, 49 vehicle info), and the decoders check that
 * byte and the PID against the request. Results come as ParseResult; value casts to Success, so a
 * failed decode fails the test.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ObdCodecTest {
    private fun p(vararg bytes: Int) = DiagnosticPayload(bytes.toList())

    private fun value(payload: DiagnosticPayload, request: ObdReadRequest) =
        (ObdCodec.readMeasurement(payload, request) as ParseResult.Success).value

    @Test
    fun decodesLiveMeasurements() {
        // RPM is (A·256 + B)/4: (0x1A·256 + 0xF8)/4 = 6904/4 = 1726.
        assertEquals(1726.0, value(p(0x41, 0x0C, 0x1A, 0xF8), ObdReadRequest.ENGINE_RPM), 1e-9)
        assertEquals(50.0, value(p(0x41, 0x0D, 0x32), ObdReadRequest.VEHICLE_SPEED), 1e-9)
        // Coolant is A − 40: 0x7B = 123, giving 83.
        assertEquals(83.0, value(p(0x41, 0x05, 0x7B), ObdReadRequest.COOLANT_TEMPERATURE), 1e-9)
        // Load is A·100/255: 128·100/255 ≈ 50.196.
        assertEquals(50.196, value(p(0x41, 0x04, 0x80), ObdReadRequest.ENGINE_LOAD), 1e-3)
        // Voltage is (A·256 + B)/1000: 0x36B0 = 14000, giving 14.0.
        assertEquals(14.0, value(p(0x41, 0x42, 0x36, 0xB0), ObdReadRequest.CONTROL_MODULE_VOLTAGE), 1e-9)
    }

    @Test
    fun freezeFrameRequestsAreMode02FrameZeroAndSkipTheFrameByte() {
        // Service 02, PID 0C, frame 00.
        assertEquals("020C00", ObdReadRequest.FREEZE_RPM.command)
        // The 00 after the PID is the frame number, skipped before the same RPM formula applies.
        assertEquals(1726.0, value(p(0x42, 0x0C, 0x00, 0x1A, 0xF8), ObdReadRequest.FREEZE_RPM), 1e-9)
        assertEquals(83.0, value(p(0x42, 0x05, 0x00, 0x7B), ObdReadRequest.FREEZE_COOLANT), 1e-9)
        // Without a frame byte, speed is still read from 0x32 = 50.
        assertEquals(50.0, value(p(0x42, 0x0D, 0x32), ObdReadRequest.FREEZE_SPEED), 1e-9)
        // Code bytes 01 33 give P0133 with or without the frame byte.
        assertEquals(ParseResult.Success("P0133"), ObdCodec.readFreezeFrameDtc(p(0x42, 0x02, 0x00, 0x01, 0x33)))
        assertEquals(ParseResult.Success("P0133"), ObdCodec.readFreezeFrameDtc(p(0x42, 0x02, 0x01, 0x33)))
        // 00 00 stands for no code, so there is nothing to report.
        assertTrue(ObdCodec.readFreezeFrameDtc(p(0x42, 0x02, 0x00, 0x00, 0x00)) is ParseResult.Failure)
        assertTrue(ObdCodec.readFreezeFrameDtc(p(0x41, 0x02, 0x01, 0x33)) is ParseResult.Failure)
    }

    @Test
    fun measurementRejectsWrongPidLengthOrRequest() {
        // The reply's PID, 0C, differs from the requested 0D.
        assertTrue(ObdCodec.readMeasurement(p(0x41, 0x0C, 0x32), ObdReadRequest.VEHICLE_SPEED) is ParseResult.Failure)
        // Speed takes one data byte, so a second one is refused.
        assertTrue(ObdCodec.readMeasurement(p(0x41, 0x0D, 0x32, 0x00), ObdReadRequest.VEHICLE_SPEED) is ParseResult.Failure)
        assertTrue(ObdCodec.readMeasurement(p(0x43, 0x0D, 0x32), ObdReadRequest.VEHICLE_SPEED) is ParseResult.Failure)
        // Stored codes and monitor status are not plain measurements and are refused by
        // readMeasurement.
        assertTrue(ObdCodec.readMeasurement(p(0x43, 0x00), ObdReadRequest.STORED_TROUBLE_CODES) is ParseResult.Failure)
        assertTrue(ObdCodec.readMeasurement(p(0x41, 0x01, 0x00), ObdReadRequest.MONITOR_STATUS) is ParseResult.Failure)
    }

    @Test
    fun readsVinWithAndWithoutMessageCount() {
        val text = "1HGCM82633A004352".map { it.code }
        assertEquals(ParseResult.Success("1HGCM82633A004352"), ObdCodec.readVin(DiagnosticPayload(listOf(0x49, 0x02) + text)))
        // The VIN is read with or without the message-count byte 01.
        assertEquals(ParseResult.Success("1HGCM82633A004352"), ObdCodec.readVin(DiagnosticPayload(listOf(0x49, 0x02, 0x01) + text)))
        val withO = "1HGCM82633AO04352".map { it.code }
        // The letter O is not allowed in a VIN, so the reply is refused.
        assertTrue(ObdCodec.readVin(DiagnosticPayload(listOf(0x49, 0x02, 0x01) + withO)) is ParseResult.Failure)
        // PID 04 is not the VIN's PID 02.
        assertTrue(ObdCodec.readVin(DiagnosticPayload(listOf(0x49, 0x04) + text)) is ParseResult.Failure)
    }

    @Test
    fun readsStoredCodesInBothEncodings() {
        // Count 04, then pairs; the first byte's top two bits choose the letter: 01 gives P0133,
        // C1 (11) gives U0100, 41 (01) gives C0123 and 92 (10, then 01) gives B1234.
        assertEquals(ParseResult.Success(listOf("P0133", "U0100", "C0123", "B1234")),
            ObdCodec.readStoredCodes(p(0x43, 0x04, 0x01, 0x33, 0xC1, 0x00, 0x41, 0x23, 0x92, 0x34), DtcEncoding.CAN_WITH_COUNT))
        // Legacy replies have no count byte; 00 00 pairs are padding.
        assertEquals(ParseResult.Success(listOf("P0133", "P0300")),
            ObdCodec.readStoredCodes(p(0x43, 0x01, 0x33, 0x03, 0x00, 0x00, 0x00), DtcEncoding.LEGACY_PAIRS))
        assertEquals(ParseResult.Success(emptyList<String>()), ObdCodec.readStoredCodes(p(0x43, 0x00), DtcEncoding.CAN_WITH_COUNT))
        // A repeated code is listed once.
        assertEquals(ParseResult.Success(listOf("P0133")),
            ObdCodec.readStoredCodes(p(0x43, 0x02, 0x01, 0x33, 0x01, 0x33), DtcEncoding.CAN_WITH_COUNT))
    }

    @Test
    fun storedCodesRejectInconsistentReplies() {
        // The count says 2, but only one pair follows.
        assertTrue(ObdCodec.readStoredCodes(p(0x43, 0x02, 0x01, 0x33), DtcEncoding.CAN_WITH_COUNT) is ParseResult.Failure)
        // The count says 2, but the second pair is 00 00.
        assertTrue(ObdCodec.readStoredCodes(p(0x43, 0x02, 0x01, 0x33, 0x00, 0x00), DtcEncoding.CAN_WITH_COUNT) is ParseResult.Failure)
        // An odd trailing byte leaves an incomplete pair.
        assertTrue(ObdCodec.readStoredCodes(p(0x43, 0x01, 0x33, 0x03), DtcEncoding.LEGACY_PAIRS) is ParseResult.Failure)
        assertTrue(ObdCodec.readStoredCodes(p(0x47, 0x00), DtcEncoding.LEGACY_PAIRS) is ParseResult.Failure)
    }

    @Test
    fun readsMonitorStatusBits() {
        // A = 83: bit 7 MIL on, low bits 3 codes. B = 17: misfire, fuel and component supported,
        // bit 4 misfire incomplete. C = 25: catalyst, evaporative and oxygen supported, EGR bit 7
        // clear, hence null. D = 21: catalyst and oxygen incomplete.
        val status = (ObdCodec.readMonitorStatus(p(0x41, 0x01, 0x83, 0x17, 0x25, 0x21)) as ParseResult.Success).value
        assertEquals(
            MonitorStatus(
                milOn = true, dtcCount = 3,
                misfireComplete = false, fuelSystemComplete = true, componentComplete = true,
                catalystComplete = false, evaporativeComplete = true, oxygenSensorComplete = false, egrComplete = null,
            ),
            status,
        )
        // Only three data bytes follow the PID, so the status is incomplete.
        assertTrue(ObdCodec.readMonitorStatus(p(0x41, 0x01, 0x83, 0x17, 0x25)) is ParseResult.Failure)
    }

    @Test
    fun verifiesClearAcknowledgement() {
        assertEquals("04", ObdReadRequest.CLEAR_TROUBLE_CODES.command)
        // A lone 44 acknowledges the clear; 7F 04 22 is a negative reply and fails.
        assertEquals(ParseResult.Success(Unit), ObdCodec.verifyClearCodes(p(0x44)))
        assertTrue(ObdCodec.verifyClearCodes(p(0x7F, 0x04, 0x22)) is ParseResult.Failure)
    }

    @Test
    fun describesFaultsByExactCodeThenPrefix() {
        // Surrounding spaces and lowercase are normalised before the code is looked up.
        val misfire = ObdFaultDatabase.describe(" p0300 ")
        assertEquals("P0300", misfire.code)
        assertEquals("Fallo aleatorio o múltiple de encendido / combustión", misfire.title)
        assertEquals(FaultSeverity.WARNING, misfire.severity)
        // These codes get the general titles of their families.
        assertEquals("Fallo en sistema de control de emisiones", ObdFaultDatabase.describe("P0455").title)
        assertEquals("Fallo de comunicación en red de datos (CAN/Bus)", ObdFaultDatabase.describe("U0420").title)
        // A code with no entry defaults to INFO severity.
        assertEquals(FaultSeverity.INFO, ObdFaultDatabase.describe("P0999").severity)
    }
}
