package com.ixnolix.stubs.elm327

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for an ELM327 Bluetooth OBD-II adapter plugged into [SimulatedCar], for tests of
 * BluetoothSppManager. It reads commands ending in '\r' from one connection's streams, answers the
 * AT commands the app sends honouring echo, linefeeds, spaces and headers, and forwards hex
 * requests to the module addressed by ATSH as ISO-TP frames on CAN 11/500; every reply is encoded
 * from the car's state and ends with the '>' prompt. Adapter settings outlive a connection, as on
 * a powered adapter. Every line received is kept in [commandLog].
 */
class Elm327Simulator(val car: SimulatedCar = SimulatedCar()) {

    /** Every command line received, as sent (without the '\r'), in order. */
    val commandLog: MutableList<String> = CopyOnWriteArrayList()

    private var echo = true
    private var linefeeds = true
    private var spaces = true
    private var headers = false

    /** 0 = automatic search; otherwise the ATSP protocol number (the car speaks 6). */
    private var protocol = 0
    private var protocolFound = false
    private var header = FUNCTIONAL_HEADER
    private var lastCommand = ""

    /**
     * Serves one connection until the app closes its end (read returns -1), a stream fails or the
     * thread is interrupted.
     */
    fun serve(input: InputStream, output: OutputStream) {
        val line = StringBuilder()
        val buffer = ByteArray(256)
        try {
            while (!Thread.currentThread().isInterrupted) {
                val count = try {
                    input.read(buffer)
                } catch (e: IOException) {
                    // A pipe reports "Write end dead" or "Pipe broken" once the thread that last
                    // wrote has ended, though the app may still write from another thread; only
                    // those two are waited out.
                    if (e.message != "Write end dead" && e.message != "Pipe broken") return
                    Thread.sleep(20)
                    continue
                }
                if (count < 0) return
                for (i in 0 until count) {
                    val c = (buffer[i].toInt() and 0xFF).toChar()
                    // Linefeeds, NULs and other control bytes are ignored, as the ELM327 does.
                    if (c == '\r') {
                        output.write(respond(line.toString()).toByteArray(Charsets.US_ASCII))
                        output.flush()
                        line.clear()
                    } else if (c in ' '..'~') {
                        line.append(c)
                    }
                }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }

    /** Runs [serve] on a daemon thread; interrupt the returned thread to stop it. */
    fun serveInBackground(input: InputStream, output: OutputStream): Thread =
        Thread({ serve(input, output) }, "elm327-simulator").apply {
            isDaemon = true
            start()
        }

    /** The adapter's full reply to one command line: echo, reply lines and the '>' prompt. */
    @Synchronized
    fun respond(line: String): String {
        commandLog += line
        val echoText = if (echo) line + eol() else ""
        // Spaces and case are ignored; an empty line repeats the previous command.
        val command = line.filterNot { it.isWhitespace() }.uppercase(Locale.ROOT).ifEmpty { lastCommand }
        lastCommand = command
        val lines = if (command.startsWith("AT")) atCommand(command.drop(2)) else request(command)
        return echoText + lines.joinToString(eol()) + eol() + eol() + ">"
    }

    private fun eol() = if (linefeeds) "\r\n" else "\r"

    private fun atCommand(at: String): List<String> {
        val ok = listOf("OK")
        return when {
            at == "Z" || at == "WS" -> {
                resetSettings()
                listOf("", VERSION)
            }
            at == "D" -> {
                resetSettings()
                ok
            }
            at == "I" -> listOf(VERSION)
            at == "@1" -> listOf("OBDII to RS232 Interpreter")
            at == "RV" -> listOf(String.format(Locale.US, "%.1fV", car.voltage))
            at == "DP" -> listOf(
                if (protocol != 0) PROTOCOL_NAMES.getValue(protocol)
                else if (protocolFound) "AUTO, " + PROTOCOL_NAMES.getValue(CAR_PROTOCOL) else "AUTO",
            )
            at == "DPN" -> listOf(if (protocol != 0) "%X".format(protocol) else "A" + if (protocolFound) CAR_PROTOCOL else 0)
            at == "PC" -> {
                // Closing the protocol stops all traffic, so every ECU falls back to its default
                // session and takes its outputs back.
                car.modules.forEach { it.endSession() }
                ok
            }
            at.length == 2 && at[0] in "ELSH" && at[1] in "01" -> {
                val on = at[1] == '1'
                when (at[0]) {
                    'E' -> echo = on
                    'L' -> linefeeds = on
                    'S' -> spaces = on
                    else -> headers = on
                }
                ok
            }
            // ATAT, ATST, ATCAF and ATM answer OK and change nothing: after CAF0 replies stay
            // auto-formatted here, while a real ELM327 applies each setting.
            at.matches(Regex("AT[0-2]|ST[0-9A-F]{2}|CAF[01]|M[01]")) -> ok
            at.matches(Regex("[ST]PA?[0-9A-C]")) -> {
                val number = at.last().digitToInt(16)
                // ATSPAh and ATTPAh start a plain automatic search and drop h, which a real ELM327
                // tries first.
                protocol = if (at.length == 4) 0 else number
                protocolFound = false
                ok
            }
            at.matches(Regex("SH[0-9A-F]{3}")) -> {
                header = at.drop(2).toInt(16)
                ok
            }
            else -> listOf("?")
        }
    }

    private fun resetSettings() {
        echo = true
        linefeeds = true
        spaces = true
        headers = false
        header = FUNCTIONAL_HEADER
        // The ATSP protocol is kept, as the ELM327 stores it; only the search starts over.
        protocolFound = false
        // The bus goes quiet during a reset, which ends the ECUs' diagnostic sessions.
        car.modules.forEach { it.endSession() }
    }

    private fun request(command: String): List<String> {
        if (!command.matches(Regex("([0-9A-F]{2}){1,7}"))) return listOf("?")
        val bytes = command.chunked(2).map { it.toInt(16) }
        val searching = protocol == 0 && !protocolFound
        if (!car.ignitionOn || (protocol != 0 && protocol != CAR_PROTOCOL)) {
            return when {
                searching -> listOf("SEARCHING...", "UNABLE TO CONNECT")
                // Slow (5-baud) inits print progress dots; the fast KWP init does not.
                protocol in 3..4 -> listOf("BUS INIT: ...ERROR")
                protocol == 5 -> listOf("BUS INIT: ERROR")
                protocol in 1..2 -> listOf("NO DATA")
                else -> listOf("CAN ERROR")
            }
        }
        val prefix = if (searching) listOf("SEARCHING...") else emptyList()
        protocolFound = true
        // Functional requests (7DF) are answered by the engine ECU.
        val module = car.module(if (header == FUNCTIONAL_HEADER) ENGINE_HEADER else header) ?: return prefix + "NO DATA"
        val reply = ecuReply(module, bytes) ?: return prefix + "NO DATA"
        return prefix + format(module.responseHeader, reply)
    }

    /** The ECU's reply payload, or null when it stays silent (the adapter prints NO DATA). */
    private fun ecuReply(module: SimulatedModule, request: List<Int>): List<Int>? {
        val service = request[0]
        if (service in 0x01..0x0A && module.requestHeader != ENGINE_HEADER) return null
        return when (service) {
            0x01 -> if (request.size == 2) currentData(request[1]) else null
            0x02 -> freezeFrameData(request)
            0x03 -> listOf(0x43, car.storedDtcs.size) + car.storedDtcs.flatMap { encodeDtc(it) }
            // Like many ECUs, it refuses to clear with the engine running (conditions not correct).
            0x04 -> if (car.engineRunning) negative(0x04, 0x22) else {
                car.clearDiagnosticInformation()
                listOf(0x44)
            }
            0x08 -> systemTest(module, request)
            0x09 -> if (request == listOf(0x09, 0x02)) listOf(0x49, 0x02, 0x01) + car.vin.map { it.code } else null
            0x10 -> session(module, request)
            0x2F -> ioControl(module, request)
            0x31 -> routineControl(module, request)
            in 0x05..0x0A -> null
            else -> negative(service, 0x11)
        }
    }

    private fun currentData(pid: Int): List<Int>? {
        val data = when (pid) {
            0x00, 0x20, 0x40 -> supportBitmap(pid, MODE01_PIDS)
            0x01 -> {
                val incomplete = if (car.monitorsIncomplete) MONITORS_SUPPORTED else 0
                listOf((if (car.milOn) 0x80 else 0) or minOf(car.storedDtcs.size, 0x7F), 0x07, MONITORS_SUPPORTED, incomplete)
            }
            0x04 -> listOf(percentByte(if (car.engineRunning) car.loadPercent else 0.0))
            0x05 -> listOf((car.coolantC + 40).coerceIn(0, 255))
            0x0C -> word(car.reportedRpm() * 4)
            0x0D -> listOf(car.speedKph.coerceIn(0, 255))
            0x42 -> word(Math.round(car.voltage * 1000).toInt())
            else -> null
        } ?: return null
        return listOf(0x41, pid) + data
    }

    /** Mode 02 answers frame 0 only, and only while a freeze frame is stored. */
    private fun freezeFrameData(request: List<Int>): List<Int>? {
        val frame = car.freezeFrame ?: return null
        if (request.size != 3 || request[2] != 0) return null
        val pid = request[1]
        val data = when (pid) {
            0x00 -> supportBitmap(0x00, MODE02_PIDS)
            0x02 -> encodeDtc(frame.dtc)
            0x04 -> listOf(percentByte(frame.loadPercent))
            0x05 -> listOf((frame.coolantC + 40).coerceIn(0, 255))
            0x0C -> word(frame.rpm * 4)
            0x0D -> listOf(frame.speedKph.coerceIn(0, 255))
            else -> null
        } ?: return null
        return listOf(0x42, pid, 0x00) + data
    }

    /** OBD Mode 08: TID 00 lists the supported tests; a supported TID starts its test. */
    private fun systemTest(module: SimulatedModule, request: List<Int>): List<Int>? {
        val tid = request.getOrNull(1) ?: return null
        if (tid == 0x00) return listOf(0x48, 0x00) + (supportBitmap(0x00, module.systemTests.keys) ?: return null)
        val condition = module.systemTests[tid] ?: return null
        if (!car.conditionsMet(condition)) return negative(0x08, 0x22)
        module.activeSystemTests += tid
        return listOf(0x48, tid) + request.drop(2)
    }

    private fun session(module: SimulatedModule, request: List<Int>): List<Int> {
        if (request.size != 2) return negative(0x10, 0x13)
        when (request[1]) {
            0x01 -> module.endSession()
            0x03 -> module.extendedSession = true
            else -> return negative(0x10, 0x12)
        }
        // P2 = 50 ms and P2* = 500 * 10 ms, as a session reply carries.
        return listOf(0x50, request[1], 0x00, 0x32, 0x01, 0xF4)
    }

    private fun ioControl(module: SimulatedModule, request: List<Int>): List<Int> {
        if (request.size < 4) return negative(0x2F, 0x13)
        if (!module.extendedSession) return negative(0x2F, 0x7F)
        val identifier = (request[1] shl 8) or request[2]
        val condition = module.outputs[identifier] ?: return negative(0x2F, 0x31)
        when (request[3]) {
            // returnControlToECU is always accepted.
            0x00 -> module.activeOutputs -= identifier
            0x03 -> {
                if (!car.conditionsMet(condition)) return negative(0x2F, 0x22)
                module.activeOutputs += identifier
            }
            else -> return negative(0x2F, 0x31)
        }
        return listOf(0x6F, request[1], request[2], request[3])
    }

    private fun routineControl(module: SimulatedModule, request: List<Int>): List<Int> {
        if (request.size < 4) return negative(0x31, 0x13)
        if (!module.extendedSession) return negative(0x31, 0x7F)
        val identifier = (request[2] shl 8) or request[3]
        val condition = module.routines[identifier] ?: return negative(0x31, 0x31)
        when (request[1]) {
            0x01 -> {
                if (!car.conditionsMet(condition)) return negative(0x31, 0x22)
                module.runningRoutines += identifier
            }
            // Stopping a routine that is not running is out of sequence.
            0x02 -> if (!module.runningRoutines.remove(identifier)) return negative(0x31, 0x24)
            else -> return negative(0x31, 0x12)
        }
        return listOf(0x71, request[1], request[2], request[3])
    }

    private fun negative(service: Int, code: Int) = listOf(0x7F, service, code)

    /**
     * Prints one ECU message as the ELM327 does with CAN auto formatting: with headers, every
     * 8-byte frame behind its CAN ID; without, a single frame's data alone, or a multi-frame
     * message as a byte-count line and numbered lines ("0: 49 02 01 ...") that keep the padding.
     */
    private fun format(responseHeader: Int, payload: List<Int>): List<String> {
        val frames = if (payload.size <= 7) {
            listOf(listOf(payload.size) + payload)
        } else {
            listOf(listOf(0x10 or (payload.size shr 8), payload.size and 0xFF) + payload.take(6)) +
                payload.drop(6).chunked(7).mapIndexed { index, chunk -> listOf(0x20 or ((index + 1) % 16)) + chunk }
        }
        val padded = frames.map { it + List(8 - it.size) { PADDING } }
        val separator = if (spaces) " " else ""
        if (headers) return padded.map { "%03X".format(responseHeader) + separator + hex(it) }
        if (payload.size <= 7) return listOf(hex(payload))
        return listOf("%03X".format(payload.size)) + padded.mapIndexed { index, frame ->
            "%X:".format(index % 16) + separator + hex(frame.drop(if (index == 0) 2 else 1))
        }
    }

    private fun hex(bytes: List<Int>) = bytes.joinToString(if (spaces) " " else "") { "%02X".format(it) }

    /** The 4-byte "PIDs supported" answer for [base]; null when no PID above base is supported. */
    private fun supportBitmap(base: Int, pids: Set<Int>): List<Int>? {
        if (base != 0 && pids.none { it > base }) return null
        var bits = 0L
        for (pid in pids) {
            if (pid in base + 1..base + 32) bits = bits or (1L shl (32 - (pid - base)))
        }
        // The last bit announces the next bitmap when higher PIDs exist.
        if (pids.any { it > base + 32 }) bits = bits or 1L
        return (3 downTo 0).map { ((bits shr (it * 8)) and 0xFF).toInt() }
    }

    private fun percentByte(percent: Double) = Math.round(percent * 255 / 100).toInt().coerceIn(0, 255)

    private fun word(value: Int) = value.coerceIn(0, 0xFFFF).let { listOf(it shr 8, it and 0xFF) }

    /** "P0301" -> 03 01, "U0100" -> C1 00: family in the top two bits, then four hex digits. */
    private fun encodeDtc(code: String): List<Int> {
        val value = ("PCBU".indexOf(code[0]) shl 14) or code.drop(1).toInt(16)
        return listOf(value shr 8, value and 0xFF)
    }

    private companion object {
        const val VERSION = "ELM327 v1.5"
        const val FUNCTIONAL_HEADER = 0x7DF
        const val ENGINE_HEADER = 0x7E0
        const val CAR_PROTOCOL = 6
        const val PADDING = 0x00

        /** Catalyst, evaporative system, O2 sensor and O2 sensor heater monitors. */
        const val MONITORS_SUPPORTED = 0x65
        val MODE01_PIDS = setOf(0x01, 0x04, 0x05, 0x0C, 0x0D, 0x42)
        val MODE02_PIDS = setOf(0x02, 0x04, 0x05, 0x0C, 0x0D)
        val PROTOCOL_NAMES = mapOf(
            1 to "SAE J1850 PWM", 2 to "SAE J1850 VPW", 3 to "ISO 9141-2",
            4 to "ISO 14230-4 (KWP 5BAUD)", 5 to "ISO 14230-4 (KWP FAST)",
            6 to "ISO 15765-4 (CAN 11/500)", 7 to "ISO 15765-4 (CAN 29/500)",
            8 to "ISO 15765-4 (CAN 11/250)", 9 to "ISO 15765-4 (CAN 29/250)",
            10 to "SAE J1939 (CAN 29/250)", 11 to "USER1 (CAN 11/125)", 12 to "USER2 (CAN 11/50)",
        )
    }
}
