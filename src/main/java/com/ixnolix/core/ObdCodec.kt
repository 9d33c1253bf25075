/*
 * Decodes raw OBD-II response bytes into numbers, strings, trouble codes and monitor flags. Each
 * public reader checks the service byte, PID and length before reading data, and returns problems
 * as ParseResult.Failure with a Spanish reason. readMeasurement picks a scaling formula from the
 * request for Mode 01 and Mode 02 readings. The stored-code and freeze-frame readers share
 * decodeDtc to turn a 16-bit value into a letter-prefixed code. The object holds no state, so its
 * readers can be called in any order.
 */
package com.ixnolix.core

object ObdCodec {

    fun readMeasurement(
        payload: DiagnosticPayload,
        request: ObdReadRequest,
    ): ParseResult<Double> {
        // Requests without a PID are not measurements and fail before any byte is read.
        val expectedPid = request.pid
            ?: return ParseResult.Failure("La solicitud no corresponde a una medición")
        val bytes = payload.bytes
        // Mode 02 replies (0x42) may carry a frame-number byte of 0 after the PID, which moves the
        // data start from index 2 to 3; for example, 42 0C 00 1A F8 gives offset 3.
        val headerOffset = if (bytes.firstOrNull() == 0x42 && bytes.size >= 4 && bytes[2] == 0) 3 else 2
        // RPM, module voltage and freeze RPM carry two data bytes; every other reading carries
        // one.
        val expectedSize = if (request in setOf(
                ObdReadRequest.ENGINE_RPM,
                ObdReadRequest.CONTROL_MODULE_VOLTAGE,
                ObdReadRequest.FREEZE_RPM,
            )
        ) {
            headerOffset + 2
        } else {
            headerOffset + 1
        }
        // The size must match exactly, so replies with extra trailing bytes are rejected, and
        // bytes[1] must echo the requested PID.
        if (bytes.size != expectedSize || (bytes[0] != 0x41 && bytes[0] != 0x42) || bytes[1] != expectedPid) {
            return ParseResult.Failure("Servicio, PID o longitud inesperados")
        }
        val first = bytes[headerOffset]
        return ParseResult.Success(
            when (request) {
                // For example, A=0x1A (26) and B=0xF8 (248) give (26*256+248)/4 = 1726.0 rpm.
                ObdReadRequest.ENGINE_RPM -> ((first * 256) + bytes[headerOffset + 1]) / 4.0
                ObdReadRequest.VEHICLE_SPEED -> first.toDouble()
                // A=0x7B (123) gives 83.0 degrees.
                ObdReadRequest.COOLANT_TEMPERATURE -> first - 40.0
                // Scales 0..255 to 0..100 percent, so A=128 gives about 50.2.
                ObdReadRequest.ENGINE_LOAD -> first * 100.0 / 255.0
                // The two bytes are in millivolts, so 0x31 0x9C (12700) gives 12.7 V.
                ObdReadRequest.CONTROL_MODULE_VOLTAGE -> {
                    ((first * 256) + bytes[headerOffset + 1]) / 1_000.0
                }
                ObdReadRequest.FREEZE_RPM -> ((first * 256) + bytes[headerOffset + 1]) / 4.0
                ObdReadRequest.FREEZE_SPEED -> first.toDouble()
                ObdReadRequest.FREEZE_COOLANT -> first - 40.0
                ObdReadRequest.FREEZE_LOAD -> first * 100.0 / 255.0
                else -> return ParseResult.Failure(
                    "La solicitud ${request.name} no es una medición analógica",
                )
            },
        )
    }

    /**
     * Expects 49 02, an optional message-count byte, then 17 ASCII characters, so 19 bytes is the
     * minimum without the count.
     */
    fun readVin(payload: DiagnosticPayload): ParseResult<String> {
        val bytes = payload.bytes
        if (bytes.size < 19 || bytes[0] != 0x49 || bytes[1] != 0x02) {
            return ParseResult.Failure("Respuesta no corresponde a OBD Mode 09 PID 02")
        }
        
        // A leading message count (1..4) shifts the VIN text by one byte
        val textBytes = if (bytes.size >= 20 && bytes[2] in 1..4) {
            // subList's end is exclusive, so this takes bytes 3 through 19.
            bytes.subList(3, 20)
        } else {
            bytes.subList(2, 19)
        }
        
        val vin = textBytes.map { it.toChar() }.joinToString("").trim()
        // The pattern requires uppercase and excludes I, O and Q; a VIN that trimming shortened
        // also fails the length test.
        if (vin.length != 17 || !vin.matches(Regex("^[A-HJ-NPR-Z0-9]{17}$"))) {
            return ParseResult.Failure("El VIN extraído de Mode 09 contiene caracteres no válidos o longitud incorrecta: $vin")
        }
        return ParseResult.Success(vin)
    }

    fun readCalibrationIdentifiers(payload: DiagnosticPayload): ParseResult<List<String>> {
        val bytes = payload.bytes
        if (bytes.size < 18 || bytes[0] != 0x49 || bytes[1] != 0x04) {
            return ParseResult.Failure("Respuesta no corresponde a OBD Mode 09 PID 04")
        }
        
        // A count byte of 1..8 after the PID is skipped; after that, each identifier occupies a
        // 16-byte chunk.
        val offset = if (bytes[2] in 1..8) 3 else 2
        // Each chunk is kept only as printable ASCII (space through tilde), blank chunks are
        // dropped, and a short final chunk is still decoded.
        val ids = bytes.drop(offset)
            .chunked(16)
            .map { chunk ->
                chunk.map { it.toChar() }.joinToString("").trim().filter { it in ' '..'~' }
            }
            .filter { it.isNotBlank() }
        return ParseResult.Success(ids)
    }

    fun readEcuName(payload: DiagnosticPayload): ParseResult<String> {
        val bytes = payload.bytes
        if (bytes.size < 3 || bytes[0] != 0x49 || bytes[1] != 0x0A) {
            return ParseResult.Failure("Respuesta no corresponde a OBD Mode 09 PID 0A")
        }
        
        // A byte of 1 or 2 after the PID is taken as a count and skipped; all remaining bytes, of
        // any length, form the name.
        val offset = if (bytes[2] in 1..2) 3 else 2
        val name = bytes.drop(offset)
            .map { it.toChar() }
            .joinToString("")
            .trim()
            .filter { it in ' '..'~' }
        return ParseResult.Success(name)
    }

    fun readStoredCodes(
        payload: DiagnosticPayload,
        encoding: DtcEncoding,
    ): ParseResult<List<String>> {
        val bytes = payload.bytes
        if (bytes.firstOrNull() != 0x43) return ParseResult.Failure("Se esperaba respuesta OBD modo 03")
        val data = if (encoding == DtcEncoding.CAN_WITH_COUNT) {
            if (bytes.size < 2) return ParseResult.Failure("Falta el contador DTC de CAN")
            // In CAN form, byte 1 counts the codes, at two bytes each, so 43 02 01 33 04 20 must
            // be exactly 6 bytes long.
            val expected = 2 + (bytes[1] * 2)
            if (bytes.size != expected) return ParseResult.Failure("Cantidad de DTC y longitud incompatibles")
            bytes.drop(2)
        } else {
            val rest = bytes.drop(1)
            // Without a count, everything after 43 must form whole pairs.
            if (rest.size % 2 != 0) return ParseResult.Failure("Par DTC incompleto")
            rest
        }
        val codes = data.chunked(2).mapNotNull { (high, low) ->
            val value = high * 256 + low
            // 00 00 pairs are padding and yield no code.
            if (value == 0) null else decodeDtc(value)
        }
        // A zero pair inside the counted area leaves fewer codes than the count, which is reported
        // as an error.
        if (encoding == DtcEncoding.CAN_WITH_COUNT && codes.size != bytes[1]) {
            return ParseResult.Failure("DTC vacío dentro del contador CAN")
        }
        // Duplicates are removed, and first-seen order is kept.
        return ParseResult.Success(codes.distinct())
    }

    fun readMonitorStatus(payload: DiagnosticPayload): ParseResult<MonitorStatus> {
        val bytes = payload.bytes
        if (bytes.size < 6 || bytes[0] != 0x41 || bytes[1] != 0x01) return ParseResult.Failure("Respuesta no corresponde a OBD Mode 01 PID 01")
        // A holds the MIL bit and the code count; B holds the continuous-monitor bits; the last
        // two bytes give availability and incompletion for the other monitors.
        val a = bytes[2]; val b = bytes[3]; val availability = bytes[4]; val completion = bytes[5]
        // A set completion bit means not complete, hence the == 0 tests, and monitors flagged
        // unavailable become null. For example, A=0x83 gives MIL on with 3 codes.
        return ParseResult.Success(
            MonitorStatus(
                milOn = a and 0x80 != 0,
                dtcCount = a and 0x7F,
                misfireComplete = b and 0x10 == 0,
                fuelSystemComplete = b and 0x20 == 0,
                componentComplete = b and 0x40 == 0,
                catalystComplete = if (availability and 0x01 != 0) completion and 0x01 == 0 else null,
                evaporativeComplete = if (availability and 0x04 != 0) completion and 0x04 == 0 else null,
                oxygenSensorComplete = if (availability and 0x20 != 0) completion and 0x20 == 0 else null,
                egrComplete = if (availability and 0x80 != 0) completion and 0x80 == 0 else null,
            ),
        )
    }

    fun readFreezeFrameDtc(payload: DiagnosticPayload): ParseResult<String> {
        val bytes = payload.bytes
        if (bytes.size < 4 || bytes[0] != 0x42 || bytes[1] != 0x02) {
            return ParseResult.Failure("Respuesta no corresponde a OBD Mode 02 PID 02")
        }
        // A zero frame-number byte shifts the code to index 3, but only when at least five bytes
        // are present.
        val dataOffset = if (bytes.size >= 5 && bytes[2] == 0) 3 else 2
        if (bytes.size < dataOffset + 2) return ParseResult.Failure("Longitud insuficiente para DTC congelado")
        val value = bytes[dataOffset] * 256 + bytes[dataOffset + 1]
        // 00 00 means no code is stored, and this is returned as a failure.
        if (value == 0) return ParseResult.Failure("No hay código de avería almacenado en el cuadro congelado")
        return ParseResult.Success(decodeDtc(value))
    }

    fun verifyClearCodes(payload: DiagnosticPayload): ParseResult<Unit> {
        val bytes = payload.bytes
        // Accepts 0x44 or a leading 0; an empty reply fails, with the bytes shown in hex.
        return if (bytes.isNotEmpty() && (bytes[0] == 0x44 || bytes[0] == 0)) {
            ParseResult.Success(Unit)
        } else {
            ParseResult.Failure("Respuesta de borrado no esperada: ${bytes.map { it.toString(16) }}")
        }
    }

    private fun decodeDtc(value: Int): String {
        // The top two bits choose P, C, B or U, the next two give the digit 0..3, and the low 12
        // bits give three hex digits, so 0xC100 decodes to U0100.
        val family = "PCBU"[(value and 0xC000) shr 14]
        val first = (value and 0x3000) shr 12
        val rest = (value and 0x0FFF).toString(16).uppercase().padStart(3, '0')
        return "$family$first$rest"
    }
}
