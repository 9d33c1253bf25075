/*
 * Manages a Bluetooth serial link to an OBD-II adapter that speaks text AT commands, and
 * implements DiagnosticTransport on top of it. connect(address) opens an RFCOMM socket through a
 * cascade of socket strategies, resets and configures the adapter, then probes the vehicle bus
 * before it sets the status to CONNECTED. read, readVinElectronic and the actuator methods refuse
 * to run without that status. The public suspend operations run on Dispatchers.IO inside one
 * Mutex, and all adapter traffic goes through sendRawCommand, which writes a command and collects
 * text until the '>' prompt or a timeout. Progress, errors and a rolling log are published through
 * the state StateFlow.
 */
package com.ixnolix.app.transport

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.ixnolix.core.ActuatorDefinition
import com.ixnolix.core.ActuatorExecutionResponse
import com.ixnolix.core.ActuatorResponseDecoder
import com.ixnolix.core.DiagnosticPayload
import com.ixnolix.core.DiagnosticTransport
import com.ixnolix.core.ElmCodec
import com.ixnolix.core.ElmLayout
import com.ixnolix.core.IsoTpReassembler
import com.ixnolix.core.ObdCodec
import com.ixnolix.core.ObdReadRequest
import com.ixnolix.core.ParseResult
import com.ixnolix.core.TransportFailure
import com.ixnolix.core.TransportResult
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The context is used only for the Bluetooth permission checks in hasPermissions.
 */
class BluetoothSppManager(private val context: Context) : DiagnosticTransport {

    /**
     * Only the two service-record strategies (drivers 1 and 2) use this UUID; the reflective
     * channel strategies pass a raw channel number instead.
     */
    private val sppUuid: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    /**
     * The socket and both streams are set together after a successful connect and cleared together
     * by disconnectInternal. sendRawCommand treats a null stream as "not connected".
     */
    private var socket: BluetoothSocket? = null
    private var inputStream: InputStream? = null
    private var outputStream: OutputStream? = null

    /**
     * Serializes whole command/response exchanges so replies from concurrent callers never
     * interleave on the single serial stream. sendRawCommand does not lock, so it runs only inside
     * a withLock block. Mutex is not reentrant, so a locked block must not call another public
     * locking method here.
     */
    private val mutex = Mutex()
    /**
     * connect replaces this with a fresh BluetoothSppState when it starts, and disconnectInternal
     * replaces it with a DISCONNECTED one. Both replacements also discard the accumulated
     * diagnostic log.
     */
    private val _state = MutableStateFlow(BluetoothSppState())
    val state: StateFlow<BluetoothSppState> = _state.asStateFlow()

    /**
     * Set by connect(address) before any check runs, so the parameterless connect() retries the
     * last address even if that attempt failed.
     */
    private var lastTargetAddress: String? = null

    /**
     * Keeps only the 25 most recent entries: with 25 already stored, appending one drops the
     * oldest. This is a read-modify-write of _state.value, and every caller here runs while
     * holding the mutex.
     */
    private fun log(msg: String) {
        val current = _state.value
        val newLogs = (current.diagnosticLog + msg).takeLast(25)
        _state.value = current.copy(diagnosticLog = newLogs)
    }

    /**
     * Each omitted argument defaults to its current value in _state, read at call time, so callers
     * pass only the fields that change. diagnosticLog is never touched here.
     */
    private fun updateState(
        status: SppStatus,
        connectedDevice: BluetoothDeviceItem? = _state.value.connectedDevice,
        detectedProtocol: String? = _state.value.detectedProtocol,
        elmVersion: String? = _state.value.elmVersion,
        batteryVoltage: Double? = _state.value.batteryVoltage,
        activeDriver: String? = _state.value.activeDriver,
        connectionStep: String? = _state.value.connectionStep,
        lastError: String? = _state.value.lastError
    ) {
        _state.value = _state.value.copy(
            status = status,
            connectedDevice = connectedDevice,
            detectedProtocol = detectedProtocol,
            elmVersion = elmVersion,
            batteryVoltage = batteryVoltage,
            activeDriver = activeDriver,
            connectionStep = connectionStep,
            lastError = lastError
        )
    }

    /**
     * Lists bonded devices without opening any connection and without taking the mutex. It returns
     * an empty list when permissions are missing, when there is no adapter, or when reading the
     * bonded set throws. Devices without a name get a fixed placeholder label.
     */
    fun getPairedDevices(): List<BluetoothDeviceItem> {
        if (!hasPermissions(context)) return emptyList()
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
        return try {
            adapter.bondedDevices?.map { device ->
                BluetoothDeviceItem(
                    name = device.name ?: "Dispositivo OBD-II",
                    address = device.address,
                    isBonded = true
                )
            } ?: emptyList()
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * This fails with NOT_CONNECTED if connect(address) has never been called, because no address
     * is stored yet.
     */
    override suspend fun connect(): TransportResult<Unit> {
        val address = lastTargetAddress ?: return TransportResult.Failure(
            TransportFailure.NOT_CONNECTED,
            "No se ha configurado la dirección del adaptador"
        )
        return connect(address)
    }

    /**
     * Socket strategies are tried in a fixed order: secure SPP, then insecure SPP, then the hidden
     * createRfcommSocket/createInsecureRfcommSocket methods via reflection on channel 1, then
     * channel 2. The first socket whose connect() succeeds is returned; each one that fails is
     * closed. If all five fail, one exception carries every collected message.
     */
    private fun connectSocketWithDrivers(device: BluetoothDevice, adapter: BluetoothAdapter): Pair<BluetoothSocket, String> {
        // An ongoing discovery scan slows RFCOMM connects, so it is cancelled first. Any failure
        // here is ignored so that the drivers still run.
        try {
            adapter.cancelDiscovery()
        } catch (_: Exception) {}
        // Each failing driver adds one "Driver N: message" entry, in the order the drivers were
        // tried.
        val errors = mutableListOf<String>()

        // DRIVER 1: SPP estándar (seguro)
        log("Probando Driver 1 (SPP Seguro)...")
        try {
            val socket = device.createRfcommSocketToServiceRecord(sppUuid)
            // The inner catch closes the socket that failed to connect, then rethrows. The outer
            // catch records the message and execution falls through to the next driver, so no
            // half-open socket is left behind.
            try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
            return Pair(socket, "Driver 1: RFCOMM SPP Seguro")
        } catch (e: Exception) {
            errors.add("Driver 1: ${e.message}")
        }

        // DRIVER 2: SPP inseguro
        log("Probando Driver 2 (SPP Inseguro)...")
        try {
            val socket = device.createInsecureRfcommSocketToServiceRecord(sppUuid)
            try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
            return Pair(socket, "Driver 2: RFCOMM SPP Inseguro")
        } catch (e: Exception) {
            errors.add("Driver 2: ${e.message}")
        }

        // DRIVER 3: CHANNEL 1 REFLEXIÓN
        log("Probando Driver 3 (Reflexión Canal 1)...")
        try {
            // If the hidden method does not exist, getMethod throws NoSuchMethodException. It is
            // caught and recorded like any connect failure.
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            val socket = method.invoke(device, 1) as BluetoothSocket
            try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
            return Pair(socket, "Driver 3: Canal 1 Directo (Reflexión)")
        } catch (e: Exception) {
            errors.add("Driver 3: ${e.message}")
        }

        // DRIVER 4: INSECURE CHANNEL 1 REFLEXIÓN
        log("Probando Driver 4 (Canal 1 Inseguro)...")
        try {
            val method = device.javaClass.getMethod("createInsecureRfcommSocket", Int::class.javaPrimitiveType)
            val socket = method.invoke(device, 1) as BluetoothSocket
            try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
            return Pair(socket, "Driver 4: Canal 1 Inseguro (Reflexión)")
        } catch (e: Exception) {
            errors.add("Driver 4: ${e.message}")
        }

        // DRIVER 5: CHANNEL 2 FALLBACK REFLEXIÓN
        log("Probando Driver 5 (Canal 2)...")
        try {
            val method = device.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
            val socket = method.invoke(device, 2) as BluetoothSocket
            try { socket.connect() } catch (e: Exception) { runCatching { socket.close() }; throw e }
            return Pair(socket, "Driver 5: Canal 2 Directo")
        } catch (e: Exception) {
            errors.add("Driver 5: ${e.message}")
        }

        // Reached only when all five drivers threw. connect catches this exception and places its
        // message in the user-facing error text.
        throw Exception("Fallo en todos los drivers de socket:\n" + errors.joinToString("\n"))
    }

    /**
     * Discards the bytes the stream currently reports as available and stops as soon as
     * available() returns 0, so bytes that arrive later are kept. It does nothing when no stream
     * is open, and read errors are ignored.
     */
    private fun drainInput() {
        inputStream?.let { stream ->
            try {
                while (stream.available() > 0) {
                    stream.read()
                }
            } catch (_: Exception) {}
        }
    }

    /**
     * The sequence is fixed: tear down any old link, check permissions, resolve the device, open a
     * socket, reset the adapter, configure it, read the voltage, then probe the bus. Only if a
     * probe answers is the protocol read and CONNECTED set. Each early exit leaves the status at
     * ERROR and returns a Failure.
     */
    suspend fun connect(deviceAddress: String): TransportResult<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            lastTargetAddress = deviceAddress
            // Closes any previous link before the fresh state is set on the next line. Because of
            // that, the new attempt starts with an empty log.
            disconnectInternal()
            _state.value = BluetoothSppState(status = SppStatus.CONNECTING)
            log("Iniciando conexión a adaptador $deviceAddress")

            if (!hasPermissions(context)) {
                val err = "Se requieren permisos de Bluetooth (BLUETOOTH_CONNECT) para comunicarse con el adaptador."
                log(err)
                updateState(SppStatus.ERROR, lastError = err)
                return@withLock TransportResult.Failure(TransportFailure.ADAPTER_ERROR, err)
            }

            // fail logs the message, sets the status to ERROR and returns an ADAPTER_ERROR
            // failure.
            val adapter = BluetoothAdapter.getDefaultAdapter()
                ?: return@withLock fail("Bluetooth no disponible en este dispositivo Android")

            // getRemoteDevice throws IllegalArgumentException for a malformed address. That
            // becomes an ADAPTER_ERROR, and no socket is attempted.
            val device = try {
                adapter.getRemoteDevice(deviceAddress)
            } catch (e: Exception) {
                val err = "Dirección Bluetooth inválida: ${e.message}"
                log(err)
                updateState(SppStatus.ERROR, lastError = err)
                return@withLock TransportResult.Failure(TransportFailure.ADAPTER_ERROR, err)
            }

            // Reading the device name can throw when permission is missing. In that case, or when
            // the name is null, the address is shown instead.
            val name = try {
                device.name ?: deviceAddress
            } catch (e: Exception) {
                deviceAddress
            }

            val itemDevice = BluetoothDeviceItem(name, deviceAddress, true)
            updateState(SppStatus.CONNECTING, connectedDevice = itemDevice, connectionStep = "Probando drivers RFCOMM (1 a 5)...")

            // Establecer el canal Bluetooth RFCOMM con cascada de drivers
            val (connectedSocket, driverUsed) = try {
                // On failure, disconnectInternal runs before updateState. disconnectInternal
                // resets the state to DISCONNECTED, so calling it afterwards would overwrite the
                // ERROR status and the device shown to the user.
                connectSocketWithDrivers(device, adapter)
            } catch (e: Exception) {
                val err = "No se pudo abrir el canal Bluetooth con el adaptador.\n\nCausas comunes:\n1. El adaptador no está energizado en el auto (luz roja fija apagada).\n2. El adaptador no está emparejado en Android con PIN 1234 o 0000.\n\nDetalle técnico:\n${e.message}"
                log(err)
                disconnectInternal()
                updateState(SppStatus.ERROR, lastError = err, connectedDevice = itemDevice)
                return@withLock TransportResult.Failure(TransportFailure.IO_ERROR, err)
            }

            // These fields must be set before the first sendRawCommand call, because that method
            // reads them and would otherwise return NOT_CONNECTED.
            socket = connectedSocket
            inputStream = connectedSocket.inputStream
            outputStream = connectedSocket.outputStream
            log("Socket conectado con éxito usando $driverUsed")

            updateState(SppStatus.INITIALIZING_ADAPTER, activeDriver = driverUsed, connectionStep = "Reseteando firmware del chip ELM327 (ATZ)...")
            // The result of the reset is ignored. After a one-second pause, drainInput discards
            // any trailing reset text so it cannot prefix the next reply.
            sendRawCommand("ATZ", 2000)
            delay(1000)
            drainInput()

            // Lectura de la versión de firmware del chip (ATI). Echo is on after ATZ, so it goes off
            // first, or the command itself would head the version text.
            sendRawCommand("ATE0", 1500)
            // The reply keeps the '>' prompt, so the prompt is stripped and the text trimmed. An
            // empty reply, a reply containing '?' (for example "?>"), or a failed command falls
            // back to the fixed label.
            val info = sendRawCommand("ATI", 1500)
            val elmVersion = if (info is TransportResult.Success) {
                info.value.replace(">", "").trim().takeIf { it.isNotEmpty() && !it.contains("?") } ?: "ELM327 v1.5 / Compatible"
            } else {
                "ELM327 v1.5 / Compatible"
            }
            log("Versión de firmware: $elmVersion")
            updateState(SppStatus.INITIALIZING_ADAPTER, elmVersion = elmVersion, connectionStep = "Configurando parámetros seriales (E0, L0, S0, H0)...")

            // ATE0 is sent again as part of the full configuration set. Every result is ignored,
            // so a rejected setting does not stop the connection.
            val initCommands = listOf(
                "ATE0",   // Echo off
                "ATL0",   // Linefeeds off
                "ATS0",   // Spaces off
                "ATH0",   // Headers off
                "ATAT2",  // Adaptive timing mode 2
                "ATST62"  // Timeout de respuesta: 0x62 * 4 ms
            )
            for (cmd in initCommands) {
                sendRawCommand(cmd, 1500)
            }

            // Voltaje de batería (ATRV)
            val voltRes = sendRawCommand("ATRV", 1500)
            // The 'V' and the prompt are removed before parsing. For example, "12.6V>" becomes
            // "12.6", which gives 12.6. Text that is not numeric gives null, and the state then
            // holds no voltage.
            val voltage = if (voltRes is TransportResult.Success) {
                voltRes.value.replace("V", "").replace(">", "").trim().toDoubleOrNull()
            } else null
            if (voltage != null) log("Voltaje de batería detectado: ${voltage}V")
            updateState(SppStatus.SEARCHING_PROTOCOL, batteryVoltage = voltage, connectionStep = "Negociando protocolo con el vehículo (PID 0100)...")

            // DETECCIÓN AUTOMÁTICA: Protocolo Automático (ATSP0)
            sendRawCommand("ATSP0", 1500)
            log("Consultando PID 0100 para vincular el bus OBD-II...")
            val resProbe1 = sendRawCommand("0100", 8000)

            // isNoResponse counts any Failure, and any reply containing "UNABLE TO CONNECT" or
            // "ERROR", as no answer. Each forced protocol is tried only when the previous probe
            // got no answer, so a reply that is accepted early skips the later ones.
            val resProbe2 = if (resProbe1.isNoResponse()) {
                log("Búsqueda automática sin respuesta. Probando Protocolo 6 (CAN 11/500)...")
                updateState(SppStatus.SEARCHING_PROTOCOL, connectionStep = "Probando protocolo CAN 11/500 (ATSP6)...")
                sendRawCommand("ATSP6", 1500)
                sendRawCommand("0100", 6000)
            } else {
                resProbe1
            }

            val resProbe3 = if (resProbe2.isNoResponse()) {
                log("CAN sin respuesta. Probando Protocolo 5 (ISO 14230-4 KWP Fast)...")
                updateState(SppStatus.SEARCHING_PROTOCOL, connectionStep = "Probando protocolo KWP Fast (ATSP5)...")
                sendRawCommand("ATSP5", 1500)
                sendRawCommand("0100", 6000)
            } else {
                resProbe2
            }

            // Verificación final de vinculación real con la ECU: a probe that timed out also
            // means no ECU answered.
            if (resProbe3 is TransportResult.Failure || (resProbe3 is TransportResult.Success && (resProbe3.value.contains("UNABLE TO CONNECT") || resProbe3.value.contains("BUS INIT: ERROR")))) {
                // This final check rejects a successful reply only if it contains "UNABLE TO
                // CONNECT" or "BUS INIT: ERROR". Other error text that made isNoResponse move to
                // the next protocol still lets the connection complete here.
                val noResMsg = "El adaptador ELM327 conectó por Bluetooth, pero la computadora del auto no responde (UNABLE TO CONNECT).\n\nPasos para solucionar:\n1. Gira la llave a posición ON (tablero encendido) o arranca el motor.\n2. Asegúrate de que el conector OBD-II esté bien insertado en el vehículo."
                log(noResMsg)
                // As in the socket-failure branch, teardown comes first, so the ERROR state set
                // next is the one that remains.
                disconnectInternal()
                updateState(SppStatus.ERROR, lastError = noResMsg, connectedDevice = itemDevice)
                return@withLock TransportResult.Failure(
                    TransportFailure.INVALID_RESPONSE,
                    noResMsg
                )
            }

            // Protocolo detectado
            val protocolRes = sendRawCommand("ATDP", 2000)
            // The reply is used as the protocol name unless it is empty or contains "ERROR" or
            // "AUTO". An automatic-mode description such as one starting with "AUTO" is replaced
            // by the generic label.
            val protocol = if (protocolRes is TransportResult.Success) {
                protocolRes.value.replace(">", "").trim().takeIf { it.isNotEmpty() && !it.contains("ERROR") && !it.contains("AUTO") }
                    ?: "OBD-II Estándar"
            } else {
                "OBD-II Estándar"
            }

            log("Enlace establecido: $protocol")
            // This is the only place the status becomes CONNECTED, and read, readVinElectronic and
            // the actuator methods check for exactly this status.
            updateState(
                status = SppStatus.CONNECTED,
                detectedProtocol = protocol,
                connectedDevice = itemDevice,
                elmVersion = elmVersion,
                batteryVoltage = voltage,
                connectionStep = "Conectado: $protocol"
            )

            return@withLock TransportResult.Success(Unit)
        }
    }

    /**
     * The decoders are tried in a fixed order, and the first one that yields data wins: the
     * clear-codes shortcut, the adapter error texts, three single-frame layouts, ISO-TP
     * reassembly, and finally a search for the mode's response bytes. If none match, the result is
     * an INVALID_RESPONSE failure carrying the raw text.
     */
    override suspend fun read(
        request: ObdReadRequest,
        timeoutMillis: Long
    ): TransportResult<List<DiagnosticPayload>> = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (_state.value.status != SppStatus.CONNECTED) {
                return@withLock TransportResult.Failure(
                    TransportFailure.NOT_CONNECTED,
                    "Adaptador no conectado"
                )
            }

            val raw = sendRawCommand(request.command, timeoutMillis)
            if (raw is TransportResult.Failure) {
                return@withLock raw
            }

            // raw can only be a Success here, because Failure returned on the line above.
            val text = (raw as TransportResult.Success).value
            // The uppercase, trimmed copy is used only for keyword tests. The parsers receive the
            // original text.
            val cleaned = text.trim().uppercase()

            // Respuesta especial de borrado de códigos (Mode 04 -> 44)
            if (request == ObdReadRequest.CLEAR_TROUBLE_CODES && (cleaned.contains("44") || cleaned.contains("OK"))) {
                return@withLock TransportResult.Success(listOf(DiagnosticPayload(listOf(0x44))))
            }

            // Respuestas de error de comunicación de hardware
            if (cleaned.contains("NO DATA") || cleaned.contains("UNABLE TO CONNECT") || cleaned.contains("CAN ERROR")) {
                return@withLock TransportResult.Failure(
                    TransportFailure.INVALID_RESPONSE,
                    cleaned
                )
            }

            // 1) Intento sin cabeceras (HEADERLESS_PAYLOAD)
            val singleFrameHeaderless = ElmCodec.parse(text, request.command, ElmLayout.HEADERLESS_PAYLOAD)
            if (singleFrameHeaderless is ParseResult.Success && singleFrameHeaderless.value.payloads.isNotEmpty()) {
                return@withLock TransportResult.Success(singleFrameHeaderless.value.payloads)
            }

            // 2) Intento CAN 11 bits
            val singleFrame11 = ElmCodec.parse(text, request.command, ElmLayout.CAN11_SINGLE_FRAME)
            if (singleFrame11 is ParseResult.Success && singleFrame11.value.payloads.isNotEmpty()) {
                return@withLock TransportResult.Success(singleFrame11.value.payloads)
            }

            // 3) Intento CAN 29 bits (extendido)
            val singleFrame29 = ElmCodec.parse(text, request.command, ElmLayout.CAN29_SINGLE_FRAME)
            if (singleFrame29 is ParseResult.Success && singleFrame29.value.payloads.isNotEmpty()) {
                return@withLock TransportResult.Success(singleFrame29.value.payloads)
            }

            // 4) Multi-frame ISO-TP numerado
            val multiFrameLines = text.split("\r", "\n").map { it.trim() }.filter { it.isNotEmpty() }
            // A new reassembler is created for each call, so partial frames never carry over
            // between requests.
            val isoTp = IsoTpReassembler().feedElmNumberedLines(multiFrameLines)
            if (isoTp is ParseResult.Success) {
                return@withLock TransportResult.Success(isoTp.value)
            }

            // 5) Fallback: buscar en el texto la respuesta del modo (p. ej. 41 + PID)
            val modeAnchor = when {
                request.command.startsWith("01") -> "41" + request.command.drop(2)
                request.command.startsWith("02") -> "42" + request.command.drop(2)
                request.command.startsWith("03") -> "43"
                request.command.startsWith("09") -> "49" + request.command.drop(2)
                else -> null
            }

            if (modeAnchor != null) {
                for (ln in multiFrameLines) {
                    // Example: the line "7E8 04 41 0C 1A F8" becomes "7E804410C1AF8", and "410C"
                    // is found at index 5. The tail "410C1AF8" has an even length, so it yields
                    // the bytes 0x41, 0x0C, 0x1A, 0xF8.
                    val clean = ln.filter { !it.isWhitespace() }.uppercase()
                    val modeIdx = clean.indexOf(modeAnchor)
                    if (modeIdx != -1) {
                        var tail = clean.substring(modeIdx)
                        // A tail of odd length skips the whole line, and the next line is tried.
                        // In an even-length tail, pairs that are not hex are dropped silently by
                        // mapNotNull.
                        if (tail.length >= modeAnchor.length && tail.length % 2 == 0) {
                            val bytes = tail.chunked(2).mapNotNull { it.toIntOrNull(16) }
                            if (bytes.isNotEmpty()) {
                                return@withLock TransportResult.Success(listOf(DiagnosticPayload(bytes)))
                            }
                        }
                    }
                }
            }

            TransportResult.Failure(
                TransportFailure.INVALID_RESPONSE,
                "Formato de respuesta ELM no reconocido: $text"
            )
        }
    }

    /**
     * This method has no status check. With no open streams, sendRawCommand returns NOT_CONNECTED,
     * and the method returns null. It parses the voltage the same way connect does.
     */
    suspend fun readBatteryVoltage(): Double? = withContext(Dispatchers.IO) {
        mutex.withLock {
            val res = sendRawCommand("ATRV", 1500)
            if (res is TransportResult.Success) {
                res.value.replace("V", "").replace(">", "").trim().toDoubleOrNull()
            } else {
                null
            }
        }
    }

    /**
     * The decoders run in order: ISO-TP multi-frame, then single CAN 11-bit frames one line at a
     * time, then a plain-text search for a 17-character VIN.
     */
    suspend fun readVinElectronic(): TransportResult<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (_state.value.status != SppStatus.CONNECTED) {
                return@withLock TransportResult.Failure(
                    TransportFailure.NOT_CONNECTED,
                    "Adaptador no conectado"
                )
            }

            // Enviamos Mode 09 PID 02 para leer el VIN grabado en la ECU
            val raw = sendRawCommand("0902", 4000)
            // The Failure is rebuilt rather than returned directly because the result type here is
            // TransportResult<String>.
            if (raw is TransportResult.Failure) return@withLock TransportResult.Failure(raw.kind, raw.detail)

            val text = (raw as TransportResult.Success).value
            val lines = text.split("\r", "\n").map { it.trim() }.filter { it.isNotEmpty() }

            // Intento 1: ISO-TP multi-frame
            val isoTp = IsoTpReassembler().feedElmNumberedLines(lines)
            if (isoTp is ParseResult.Success) {
                // Only the first reassembled payload is decoded. If readVin rejects it, the
                // single-frame attempt runs next.
                val firstPayload = isoTp.value.first()
                val vinRes = ObdCodec.readVin(firstPayload)
                if (vinRes is ParseResult.Success) {
                    return@withLock TransportResult.Success(vinRes.value)
                }
            }

            // Intento 2: single-frame CAN 11
            for (ln in lines) {
                // Every Success from sendRawCommand ends with '>', so each line gets a '>'
                // appended to match the shape of a full reply before it is parsed on its own.
                val singleFrame = ElmCodec.parse(ln + ">", "0902", ElmLayout.CAN11_SINGLE_FRAME)
                if (singleFrame is ParseResult.Success) {
                    for (payload in singleFrame.value.payloads) {
                        val vinRes = ObdCodec.readVin(payload)
                        if (vinRes is ParseResult.Success) {
                            return@withLock TransportResult.Success(vinRes.value)
                        }
                    }
                }
            }

            // Intento 3: buscar un VIN de 17 caracteres directamente en el texto
            val allText = lines.joinToString(" ")
            // The character set excludes I, O and Q. Because hex digits fall inside the set, an
            // unbroken run of 17 hex characters would also match. Joining with spaces keeps a VIN
            // that is split across lines from matching.
            val pattern = "[A-HJ-NPR-Z0-9]{17}".toRegex()
            val match = pattern.find(allText)
            if (match != null) {
                return@withLock TransportResult.Success(match.value)
            }

            TransportResult.Failure(
                TransportFailure.INVALID_RESPONSE,
                "El vehículo no proporcionó un VIN compatible en Mode 09 PID 02"
            )
        }
    }

    /**
     * Sends any text as-is, with no status check, and returns the raw reply including the trailing
     * '>'.
     */
    suspend fun executeRawCommand(command: String, timeoutMillis: Long = 2000): TransportResult<String> = withContext(Dispatchers.IO) {
        mutex.withLock {
            sendRawCommand(command, timeoutMillis)
        }
    }

    // --- ACTUADORES ---

    suspend fun executeActuator(actuator: ActuatorDefinition): TransportResult<ActuatorExecutionResponse> = withContext(Dispatchers.IO) {
        // This needs CONNECTED. It selects the target module's header, opens an extended session
        // for services 2F and 31, sends the command, and hands the reply text to
        // ActuatorResponseDecoder.
        mutex.withLock {
            if (_state.value.status != SppStatus.CONNECTED) {
                return@withLock TransportResult.Failure(TransportFailure.NOT_CONNECTED, "Adaptador no conectado")
            }

            log("Ejecutando prueba de actuador: ${actuator.name} en ${actuator.targetEcu.moduleName}")

            // 1. Cambiar header al módulo destino
            val targetHdr = actuator.targetEcu.canHeader
            // 7E0 is treated as the default header, so ATSH is sent only for other modules. The
            // result of ATSH is ignored.
            if (targetHdr != "7E0") {
                sendRawCommand("ATSH $targetHdr", 1500)
            }

            // 2. Para los servicios 2F y 31 se abre antes la sesión de diagnóstico extendida
            if (actuator.commandCodeBytes.startsWith("2F") || actuator.commandCodeBytes.startsWith("31")) {
                // Instrucción estándar para entrar a sesión extendida (Mode 10 03)
                sendRawCommand("1003", 2000)
            }

            // 3. Enviar comando hexadecimal del actuador real
            val res = sendRawCommand(actuator.commandCodeBytes, 4000)

            // The default header is restored only on this failure path. After a success, the
            // target header stays active until restoreActuator or emergencyRestoreAll sends ATSH
            // 7E0.
            if (res is TransportResult.Failure) {
                // 4. Si falla, volver a la cabecera OBD-II por defecto
                if (targetHdr != "7E0") {
                    sendRawCommand("ATSH 7E0", 1500)
                }
                return@withLock TransportResult.Failure(res.kind, res.detail)
            }

            // A Failure returned above, so res is always a Success here.
            val responseText = (res as TransportResult.Success).value
            log("Respuesta de ECU a ${actuator.name}: $responseText")

            // Decodificar la respuesta de la ECU
            val decodedResponse = ActuatorResponseDecoder.decode(responseText, actuator)

            TransportResult.Success(decodedResponse)
        }
    }

    /**
     * The results of the header switch and of the stop command are ignored. Once the status is
     * CONNECTED, this always reports Success, and a non-default header is always switched back to
     * 7E0.
     */
    suspend fun restoreActuator(actuator: ActuatorDefinition): TransportResult<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (_state.value.status != SppStatus.CONNECTED) {
                return@withLock TransportResult.Failure(TransportFailure.NOT_CONNECTED, "Adaptador no conectado")
            }

            log("Restaurando control de ${actuator.name} a la ECU...")

            val targetHdr = actuator.targetEcu.canHeader
            if (targetHdr != "7E0") {
                sendRawCommand("ATSH $targetHdr", 1500)
            }

            // Mandar restore hex a la ECU para 'soltar' el actuador
            sendRawCommand(actuator.stopCodeBytes, 3000)

            if (targetHdr != "7E0") {
                sendRawCommand("ATSH 7E0", 1500)
            }

            TransportResult.Success(Unit)
        }
    }

    /**
     * The three commands go out in this order, whatever header is currently active, and their
     * results are ignored. Success is returned whenever the status was CONNECTED.
     */
    suspend fun emergencyRestoreAll(): TransportResult<Unit> = withContext(Dispatchers.IO) {
        mutex.withLock {
            if (_state.value.status != SppStatus.CONNECTED) {
                return@withLock TransportResult.Failure(TransportFailure.NOT_CONNECTED, "Adaptador no conectado")
            }

            log("¡PARADA DE EMERGENCIA ACTIVADA! Devolviendo control de todos los actuadores a la ECU.")

            // Devolver el control a la ECU (2F 00 00 00)
            sendRawCommand("2F000000", 2000)

            // Cabecera normal OBD
            sendRawCommand("ATSH 7E0", 1500)
            // Cerrar el protocolo activo
            sendRawCommand("ATPC", 1000)

            return@withLock TransportResult.Success(Unit)
        }
    }

    /**
     * Takes the lock so a teardown cannot cut into a command exchange that is in progress.
     */
    override suspend fun disconnect() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                disconnectInternal()
            }
        }
    }

    /**
     * Each close sits in its own try, so a failure closing one resource does not prevent the
     * others from closing. This method does not lock, because the connect paths call it while
     * already holding the mutex. It replaces the whole state, clearing the device, the error and
     * the log.
     */
    private fun disconnectInternal() {
        try { inputStream?.close() } catch (_: Exception) {}
        try { outputStream?.close() } catch (_: Exception) {}
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        inputStream = null
        outputStream = null
        _state.value = BluetoothSppState(status = SppStatus.DISCONNECTED)
    }

    /**
     * Stale bytes are drained, then the command is written with a carriage return. The method then
     * polls until it sees the '>' prompt, the timeout expires, or an I/O error occurs. Every
     * Success it returns ends with '>'.
     */
    private suspend fun sendRawCommand(command: String, timeoutMillis: Long): TransportResult<String> = withContext(Dispatchers.IO) {
        val out = outputStream ?: return@withContext TransportResult.Failure(TransportFailure.NOT_CONNECTED, "No conectado")
        val input = inputStream ?: return@withContext TransportResult.Failure(TransportFailure.NOT_CONNECTED, "No conectado")

        try {
            // Vaciar cualquier basura de comandos previos
            drainInput()

            // The adapter ends a command line on carriage return, so no line feed is sent.
            val bytes = (command + "\r").toByteArray(Charsets.US_ASCII)
            out.write(bytes)
            out.flush()

            val sb = StringBuilder()
            val startTime = System.currentTimeMillis()
            val buffer = ByteArray(256)

            // The loop polls available() instead of calling a blocking read, so the deadline can
            // be honoured. When no data is waiting, it sleeps 20 ms. The deadline is checked only
            // between reads.
            while (System.currentTimeMillis() - startTime < timeoutMillis) {
                val available = try { input.available() } catch (_: Exception) { 0 }
                if (available > 0) {
                    val readCount = input.read(buffer, 0, minOf(available, buffer.size))
                    if (readCount > 0) {
                        for (i in 0 until readCount) {
                            // Each byte maps to a char in the range 0 to 255. The first '>' ends
                            // the reply, and any bytes after it in the same buffer are discarded.
                            // Only printable ASCII, CR, LF and tab are kept; other bytes such as
                            // NUL are dropped.
                            val c = (buffer[i].toInt() and 0xFF).toChar()
                            if (c == '>') {
                                sb.append('>')
                                return@withContext TransportResult.Success(sb.toString())
                            }
                            if (c in ' '..'~' || c == '\r' || c == '\n' || c == '\t') {
                                sb.append(c)
                            }
                        }
                    }
                } else {
                    delay(20)
                }
            }

            // If the timeout expires with partial text, the result is still a Success with '>'
            // added. For example, "NO DATA" becomes "NO DATA>", so callers see the same thing they
            // would see from a normal prompt-terminated reply.
            val currentContent = sb.toString().trim()
            if (currentContent.isNotEmpty()) {
                return@withContext TransportResult.Success(
                    if (currentContent.endsWith(">")) currentContent else "$currentContent>"
                )
            }

            // A TIMEOUT failure is returned only when nothing printable arrived before the
            // deadline.
            TransportResult.Failure(
                TransportFailure.TIMEOUT,
                "Tiempo de espera agotado al consultar '$command'"
            )
        } catch (e: Exception) {
            TransportResult.Failure(TransportFailure.IO_ERROR, "Error de E/S en '$command': ${e.message}")
        }
    }

    /**
     * Always reports ADAPTER_ERROR. It is used for failures found before any socket exists.
     */
    private fun fail(message: String): TransportResult.Failure {
        log("Error: $message")
        updateState(SppStatus.ERROR, lastError = message)
        return TransportResult.Failure(TransportFailure.ADAPTER_ERROR, message)
    }

    /**
     * "ERROR" is matched as a substring, so replies such as "CAN ERROR" or "BUS INIT: ERROR" also
     * count as no response.
     */
    private fun TransportResult<String>.isNoResponse(): Boolean {
        return this is TransportResult.Failure || (this is TransportResult.Success && (this.value.contains("UNABLE TO CONNECT") || this.value.contains("ERROR")))
    }

    companion object {
        /**
         * On API 31 and above, both BLUETOOTH_CONNECT and BLUETOOTH_SCAN must be granted. Below
         * that, BLUETOOTH and BLUETOOTH_ADMIN must be granted. If any one is missing, the result
         * is false.
         */
        fun hasPermissions(context: Context): Boolean {
            val perms = if (Build.VERSION.SDK_INT >= 31) {
                listOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
            } else {
                listOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN)
            }
            return perms.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }
    }
}
