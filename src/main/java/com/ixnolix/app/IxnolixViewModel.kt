/*
 * Drives one diagnostics session for the screen: it keeps the garage of saved vehicles, takes a
 * demo or Bluetooth path based on the active vehicle's isDemo flag, and publishes session, RPM
 * history and actuator state as StateFlows. Demo vehicles advance through controller calls such as
 * connectDemo, tick and scanFaults. Real vehicles are read through the Bluetooth SPP manager on
 * Dispatchers.IO, and the parsed values are pushed into the same SessionController. The telemetry
 * polling job and the actuator job are shared mutable state, and actuator tests pause, restore and
 * restart polling around their commands. Switching vehicles disconnects first, and clearing the
 * ViewModel shuts down both the session and the link.
 */
package com.ixnolix.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixnolix.app.data.AndroidFileGarageRepository
import com.ixnolix.app.data.AndroidFileVpicCache
import com.ixnolix.app.data.AndroidHttpFetcher
import com.ixnolix.app.transport.BluetoothDeviceItem
import com.ixnolix.app.transport.BluetoothSppManager
import com.ixnolix.app.transport.SppStatus
import com.ixnolix.core.ActuatorCatalog
import com.ixnolix.core.ActuatorDefinition
import com.ixnolix.core.ActuatorLiveState
import com.ixnolix.core.ActuatorSafetyGuard
import com.ixnolix.core.DtcEncoding
import com.ixnolix.core.FreezeFrameData
import com.ixnolix.core.ObdCodec
import com.ixnolix.core.ObdFaultDatabase
import com.ixnolix.core.ObdReadRequest
import com.ixnolix.core.ParseResult
import com.ixnolix.core.SessionController
import com.ixnolix.core.SessionSnapshot
import com.ixnolix.core.Telemetry
import com.ixnolix.core.TransportFailure
import com.ixnolix.core.TransportResult
import com.ixnolix.core.identity.DuplicateResolver
import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.FleetCsvCodec
import com.ixnolix.core.identity.FleetImportResult
import com.ixnolix.core.identity.GarageRepository
import com.ixnolix.core.identity.IdentityResolver
import com.ixnolix.core.identity.ResolutionResult
import com.ixnolix.core.identity.VehicleRecord
import com.ixnolix.core.identity.VehicleRecordJsonCodec
import com.ixnolix.core.identity.vpic.VpicIdentityProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Most actions read activeVehicle.value at call time, so the choice between demo and real is made
 * on each call, not once at connection time.
 */
class IxnolixViewModel(application: Application) : AndroidViewModel(application) {
    internal val controller = SessionController()
    val state: StateFlow<SessionSnapshot> = controller.state

    /**
     * Rolling window of at most 30 RPM samples, oldest first. recordSample and the real polling
     * loop both append to it, and connect, connectReal, selectVehicle and disconnect reset it to
     * empty.
     */
    internal val _rpmHistory = MutableStateFlow<List<Float>>(emptyList())
    val rpmHistory: StateFlow<List<Float>> = _rpmHistory.asStateFlow()

    // Persistent Garage Repository
    private val garageRepository: GarageRepository = AndroidFileGarageRepository(
        File(application.filesDir, "ixnolix_garage.json")
    )
    /**
     * Both flows come straight from the repository, so garageVehicles.value is the snapshot that
     * exports and duplicate resolution work on.
     */
    val garageVehicles: StateFlow<List<VehicleRecord>> = garageRepository.garageState
    val activeVehicle: StateFlow<VehicleRecord> = garageRepository.activeVehicleState

    // VPIC resolver pipeline
    val vpicProvider = VpicIdentityProvider(
        httpFetcher = AndroidHttpFetcher(),
        cache = AndroidFileVpicCache(File(application.cacheDir, "vpic_cache")),
        baseUrl = application.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getString(VPIC_BASE_URL, null) ?: VpicIdentityProvider.DEFAULT_BASE_URL
    )

    /**
     * Handle of the real telemetry loop, where null or cancelled means no polling.
     * startRealTelemetryLoop replaces it, and disconnect, disconnectBluetooth and real actuator
     * tests cancel it.
     */
    private var realPollingJob: Job? = null
    /**
     * Handle of the current actuator test coroutine. Only one is kept, and starting or aborting a
     * test cancels the previous one.
     */
    private var activeActuatorJob: Job? = null

    // Bluetooth SPP Manager
    val bluetoothManager = BluetoothSppManager(application)
    /**
     * This state gates the real telemetry loop, which keeps cycling only while the status is
     * CONNECTED, and connectReal takes the device name from it.
     */
    val bluetoothState = bluetoothManager.state

    // Actuator Testing / Live States
    private val _actuatorLiveState = MutableStateFlow<ActuatorLiveState>(ActuatorLiveState.Idle)
    /**
     * Starts as Idle and moves through Testing updates to Success, Rejected or Aborted;
     * resetActuatorState returns it to Idle.
     */
    val actuatorLiveState = _actuatorLiveState.asStateFlow()

    /**
     * Collects the active vehicle for as long as viewModelScope lives and hands each record to a
     * VehicleRecordCollector built on this ViewModel.
     */
    init {
        // Observe active vehicle changes
        viewModelScope.launch {
            garageRepository.activeVehicleState.collect(VehicleRecordCollector(this@IxnolixViewModel))
        }
    }

    // --- Garage Actions ---

    fun selectVehicle(vehicleId: String) {
        // Disconnecting before switching keeps the session, the telemetry polling, the adapter link
        // and the RPM history from carrying over to the newly selected vehicle.
        viewModelScope.launch {
            // disconnect must run before setActiveVehicle, because it reads
            // activeVehicle.value.isDemo to decide whether to close the Bluetooth link; after the
            // switch it would test the new vehicle instead.
            disconnect()
            _rpmHistory.value = emptyList()
            garageRepository.setActiveVehicle(vehicleId)
        }
    }

    /**
     * Whatever the resolver reports (confirmed, partial, conflict or manual), the record it
     * carries is the one stored. The caller gets back what the repository's saveVehicle returns,
     * not the input record.
     */
    suspend fun saveVehicle(record: VehicleRecord): VehicleRecord {
        val resolution = IdentityResolver.resolve(record)
        val savedRecord = when (resolution) {
            is ResolutionResult.Confirmed -> resolution.vehicleRecord
            is ResolutionResult.Partial -> resolution.vehicleRecord
            is ResolutionResult.Conflict -> resolution.vehicleRecord
            is ResolutionResult.Manual -> resolution.vehicleRecord
        }
        return garageRepository.saveVehicle(savedRecord)
    }

    /**
     * The deletion runs in viewModelScope without being awaited, so callers see the outcome only
     * through garageVehicles.
     */
    fun deleteVehicle(vehicleId: String) {
        viewModelScope.launch {
            garageRepository.deleteVehicle(vehicleId)
        }
    }

    // --- Garage Export / Import Actions ---

    fun exportGarageJson(): String = VehicleRecordJsonCodec.serializeList(garageVehicles.value)

    /**
     * Like the JSON export, this serializes the garageVehicles snapshot taken at call time.
     */
    fun exportGarageCsv(): String = FleetCsvCodec.exportToCsv(garageVehicles.value)

    /**
     * Parse problems stay in the returned FleetImportResult. The repository is written only when
     * at least one row was imported, after DuplicateResolver merges the rows with the current
     * garage under the chosen strategy. The value returned is the parse result, not the merged
     * list.
     */
    suspend fun importFleetCsv(csvText: String, strategy: DuplicateStrategy): FleetImportResult {
        val importResult = FleetCsvCodec.importFromCsv(csvText)
        if (importResult.importedVehicles.isNotEmpty()) {
            val resolved = DuplicateResolver.resolve(garageVehicles.value, importResult.importedVehicles, strategy)
            garageRepository.saveAll(resolved)
        }
        return importResult
    }

    /**
     * Any exception while decoding becomes a result with errorCount 1 and the exception message,
     * and nothing is saved. Unlike the CSV path, a successfully decoded empty list still goes
     * through DuplicateResolver and saveAll.
     */
    suspend fun importFleetJson(jsonText: String, strategy: DuplicateStrategy): FleetImportResult {
        val importedList = try {
            VehicleRecordJsonCodec.deserializeList(jsonText)
        } catch (e: Exception) {
            return FleetImportResult(importedVehicles = emptyList(), errorCount = 1, errorDetails = listOf("Error al decodificar JSON: ${e.message}"))
        }
        val resolved = DuplicateResolver.resolve(garageVehicles.value, importedList, strategy)
        garageRepository.saveAll(resolved)
        return FleetImportResult(importedVehicles = importedList, errorCount = 0, errorDetails = emptyList())
    }

    // --- Telemetry / Scanner Control ---

    fun connect() {
        // Only a demo vehicle is connected here. For a real vehicle this call just clears the
        // history; the link is made by connectReal with an adapter address.
        _rpmHistory.value = emptyList()
        val active = activeVehicle.value
        if (active.isDemo) {
            controller.connectDemo()
            // Seeds the history with the first demo sample, if the controller already has
            // telemetry.
            recordSample()
        }
    }

    /**
     * The session switches to real mode only after the transport reports Success. On any other
     * result nothing changes except the cleared history.
     */
    fun connectReal(address: String) {
        viewModelScope.launch {
            _rpmHistory.value = emptyList()
            val result = bluetoothManager.connect(address)
            if (result is TransportResult.Success) {
                // Falls back to a fixed adapter label when there is no connected device or its
                // name is null.
                val deviceName = bluetoothState.value.connectedDevice?.name ?: "Adaptador ELM327"
                controller.connectReal(deviceName)
                startRealTelemetryLoop()
            }
        }
    }

    /**
     * Cancels any earlier loop first, so realPollingJob tracks a single loop. Each cycle reads
     * RPM, speed, coolant, load and battery voltage in turn, giving each read 1500 ms, then
     * publishes one Telemetry and waits 600 ms.
     */
    private fun startRealTelemetryLoop() {
        realPollingJob?.cancel()
        realPollingJob = viewModelScope.launch(Dispatchers.IO) {
            // Last good values carry over: a failed read or parse keeps the previous number, and
            // these starting values are published until a reading succeeds. Example: if only RPM
            // parses, as 850, in the first cycle, the sample is 850 rpm, 0 km/h, 80 °C, 20.0 load
            // and 13.5 V.
            var currentRpm = 0
            var currentCoolant = 80
            var currentSpeed = 0
            var currentLoad = 20.0
            var currentVoltage = 13.5

            // The status is checked before every cycle, so the loop ends by itself once the link
            // leaves CONNECTED, as well as when it is cancelled.
            while (bluetoothState.value.status == SppStatus.CONNECTED) {
                try {
                    val rpmRes = bluetoothManager.read(ObdReadRequest.ENGINE_RPM, 1500L)
                    if (rpmRes is TransportResult.Success && rpmRes.value.isNotEmpty()) {
                        // Only the first response line is parsed, here and in every read below;
                        // any further lines in value are ignored.
                        val parsed = ObdCodec.readMeasurement(rpmRes.value.first(), ObdReadRequest.ENGINE_RPM)
                        if (parsed is ParseResult.Success) {
                            // toInt truncates the parsed Double toward zero, so 812.75 becomes
                            // 812.
                            currentRpm = parsed.value.toInt()
                        }
                    }

                    val speedRes = bluetoothManager.read(ObdReadRequest.VEHICLE_SPEED, 1500L)
                    if (speedRes is TransportResult.Success && speedRes.value.isNotEmpty()) {
                        val parsed = ObdCodec.readMeasurement(speedRes.value.first(), ObdReadRequest.VEHICLE_SPEED)
                        if (parsed is ParseResult.Success) {
                            currentSpeed = parsed.value.toInt()
                        }
                    }

                    val coolantRes = bluetoothManager.read(ObdReadRequest.COOLANT_TEMPERATURE, 1500L)
                    if (coolantRes is TransportResult.Success && coolantRes.value.isNotEmpty()) {
                        val parsed = ObdCodec.readMeasurement(coolantRes.value.first(), ObdReadRequest.COOLANT_TEMPERATURE)
                        if (parsed is ParseResult.Success) {
                            currentCoolant = parsed.value.toInt()
                        }
                    }

                    val loadRes = bluetoothManager.read(ObdReadRequest.ENGINE_LOAD, 1500L)
                    if (loadRes is TransportResult.Success && loadRes.value.isNotEmpty()) {
                        val parsed = ObdCodec.readMeasurement(loadRes.value.first(), ObdReadRequest.ENGINE_LOAD)
                        if (parsed is ParseResult.Success) {
                            currentLoad = parsed.value
                        }
                    }

                    // A null voltage keeps the previous reading.
                    val vBatt = bluetoothManager.readBatteryVoltage()
                    if (vBatt != null) currentVoltage = vBatt

                    val newTelemetry = Telemetry(
                        rpm = currentRpm,
                        speedKph = currentSpeed,
                        coolantC = currentCoolant,
                        voltage = currentVoltage,
                        engineLoad = currentLoad,
                        sampledAtMillis = System.currentTimeMillis()
                    )
                    controller.updateRealTelemetry(newTelemetry)
                    // Appending and then taking the last 30 keeps a fixed window: with 30 samples
                    // held, a new sample drops the oldest.
                    _rpmHistory.value = (_rpmHistory.value + currentRpm.toFloat()).takeLast(30)

                } catch (e: Exception) {
                    // Ignore communication errors for this cycle
                }
                // The pause sits outside the try, so it also follows a cycle whose reads threw.
                delay(600) // Poll cycle
            }
        }
    }

    /**
     * The job cancel is null-guarded, and the Bluetooth link is closed only when the active
     * vehicle is not a demo; the controller and history are reset in either case.
     */
    fun disconnect() {
        realPollingJob?.cancel()
        realPollingJob = null

        val active = activeVehicle.value
        if (!active.isDemo) {
            disconnectBluetooth()
        }
        controller.disconnect()
        _rpmHistory.value = emptyList()
    }

    /**
     * Advances the demo simulation one step and records the resulting RPM. For a real vehicle it
     * does nothing, since the polling loop supplies the samples.
     */
    fun tick() {
        val active = activeVehicle.value
        if (active.isDemo) {
            controller.tick()
            recordSample()
        }
    }

    private fun recordSample() {
        // Returns without touching the history when the snapshot has no telemetry yet.
        val rpm = state.value.telemetry?.rpm ?: return
        _rpmHistory.value = (_rpmHistory.value + rpm.toFloat()).takeLast(30)
    }

    /**
     * For a real vehicle the controller enters the scanning state at once and the reads run on
     * Dispatchers.IO, so scan returns before any result arrives.
     */
    fun scan() {
        val active = activeVehicle.value
        if (active.isDemo) {
            controller.scanFaults()
        } else {
            controller.startRealScanning()
            viewModelScope.launch(Dispatchers.IO) {
                // Read Monitor Status
                try {
                    // The monitor status read gets 2000 ms; any failure here only skips
                    // setMonitorStatus.
                    val monStatRes = bluetoothManager.read(ObdReadRequest.MONITOR_STATUS, 2000L)
                    if (monStatRes is TransportResult.Success && monStatRes.value.isNotEmpty()) {
                        val parsed = ObdCodec.readMonitorStatus(monStatRes.value.first())
                        if (parsed is ParseResult.Success) {
                            controller.setMonitorStatus(parsed.value)
                        }
                    }
                } catch (_: Exception) {
                    // Continue with stored codes if the monitor status read fails
                }

                // Try CAN with count encoding first, fallback to legacy pairs encoding
                val codesRes = bluetoothManager.read(ObdReadRequest.STORED_TROUBLE_CODES, 4000L)
                // A failed or empty stored-codes read is reported as zero codes with a fixed
                // detail text, and the freeze frame is cleared.
                if (codesRes is TransportResult.Success && codesRes.value.isNotEmpty()) {
                    // If neither encoding parses, codes ends up empty and is reported the same way
                    // as an ECU with no stored codes.
                    val parsed = ObdCodec.readStoredCodes(codesRes.value.first(), DtcEncoding.CAN_WITH_COUNT)
                    val codes = if (parsed is ParseResult.Success) {
                        parsed.value
                    } else {
                        // Fallback to legacy pairs
                        val fallbackParsed = ObdCodec.readStoredCodes(codesRes.value.first(), DtcEncoding.LEGACY_PAIRS)
                        if (fallbackParsed is ParseResult.Success) fallbackParsed.value else emptyList()
                    }

                    // Each code is turned into its description before the list is handed to the
                    // controller.
                    val descriptions = codes.map { code ->
                        ObdFaultDatabase.describe(code)
                    }
                    controller.setRealFaults(descriptions)

                    // Read Freeze Frame if we have any faults
                    if (codes.isNotEmpty()) {
                        // Runs inside the same IO coroutine, after the faults have been published.
                        readFreezeFrame()
                    } else {
                        controller.setFreezeFrame(null)
                    }
                } else {
                    controller.setRealFaults(emptyList(), detailText = "Lectura completada · 0 códigos de falla en la ECU.")
                    controller.setFreezeFrame(null)
                }
            }
        }
    }

    /**
     * Reads the freeze-frame DTC, RPM, speed, coolant and load one after another, 2000 ms each. A
     * failed or unparsable read leaves that field null, and any exception abandons the whole
     * frame.
     */
    private suspend fun readFreezeFrame() {
        try {
            val dtcRes = bluetoothManager.read(ObdReadRequest.FREEZE_DTC, 2000L)
            val dtc = if (dtcRes is TransportResult.Success && dtcRes.value.isNotEmpty()) {
                val parsed = ObdCodec.readFreezeFrameDtc(dtcRes.value.first())
                if (parsed is ParseResult.Success) parsed.value else null
            } else {
                null
            }

            val rpmRes = bluetoothManager.read(ObdReadRequest.FREEZE_RPM, 2000L)
            val rpmVal = if (rpmRes is TransportResult.Success && rpmRes.value.isNotEmpty()) {
                val parsed = ObdCodec.readMeasurement(rpmRes.value.first(), ObdReadRequest.FREEZE_RPM)
                if (parsed is ParseResult.Success) parsed.value.toInt() else null
            } else {
                null
            }

            val speedRes = bluetoothManager.read(ObdReadRequest.FREEZE_SPEED, 2000L)
            val speedVal = if (speedRes is TransportResult.Success && speedRes.value.isNotEmpty()) {
                val parsed = ObdCodec.readMeasurement(speedRes.value.first(), ObdReadRequest.FREEZE_SPEED)
                if (parsed is ParseResult.Success) parsed.value.toInt() else null
            } else {
                null
            }

            val coolantRes = bluetoothManager.read(ObdReadRequest.FREEZE_COOLANT, 2000L)
            val coolantVal = if (coolantRes is TransportResult.Success && coolantRes.value.isNotEmpty()) {
                val parsed = ObdCodec.readMeasurement(coolantRes.value.first(), ObdReadRequest.FREEZE_COOLANT)
                if (parsed is ParseResult.Success) parsed.value.toInt() else null
            } else {
                null
            }

            val loadRes = bluetoothManager.read(ObdReadRequest.FREEZE_LOAD, 2000L)
            val loadVal = if (loadRes is TransportResult.Success && loadRes.value.isNotEmpty()) {
                val parsed = ObdCodec.readMeasurement(loadRes.value.first(), ObdReadRequest.FREEZE_LOAD)
                if (parsed is ParseResult.Success) parsed.value else null
            } else {
                null
            }

            // Load alone does not make a frame. If none of DTC, RPM, speed or coolant came back,
            // setFreezeFrame is not called and the controller keeps whatever frame it already had.
            if (dtc != null || rpmVal != null || speedVal != null || coolantVal != null) {
                controller.setFreezeFrame(
                    FreezeFrameData(
                        dtc = dtc,
                        rpm = rpmVal,
                        speedKph = speedVal,
                        coolantC = coolantVal,
                        engineLoad = loadVal
                    )
                )
            }
        } catch (_: Exception) {}
    }

    /**
     * Demo vehicles get only a cleared fault list and an immediate Success; no request is sent.
     */
    suspend fun clearCodes(): TransportResult<Unit> {
        val active = activeVehicle.value
        if (active.isDemo) {
            controller.setRealFaults(emptyList(), detailText = "Demostración: códigos de avería borrados.")
            return TransportResult.Success(Unit)
        }

        // Clearing codes goes through the read path; only a 44 acknowledgement counts as
        // confirmation, so a refusal (7F 04 22) is not, and scan() then relaunches a fresh read in
        // the background.
        val res = bluetoothManager.read(ObdReadRequest.CLEAR_TROUBLE_CODES, 4000L)
        // The first response line must pass verifyClearCodes. A transport failure, an empty
        // response or a parse failure all end in the INVALID_RESPONSE failure below.
        if (res is TransportResult.Success && res.value.firstOrNull()?.let { ObdCodec.verifyClearCodes(it) } is ParseResult.Success) {
            // Faults are cleared locally before the re-read, and Success is returned without
            // waiting for that read.
            controller.clearRealFaults()
            // Re-scan to refresh the fault state
            scan()
            return TransportResult.Success(Unit)
        }
        return TransportResult.Failure(TransportFailure.INVALID_RESPONSE, "No se recibió confirmación de borrado de la ECU")
    }

    /**
     * A cylinder test goes through the same safety checks and job handling as any catalog
     * actuator.
     */
    fun test(cylinder: Int) = startActuatorTest(ActuatorCatalog.createCylinderTest(cylinder))

    /**
     * abortActuatorTest only launches its restore work, so restoreControl is called without
     * waiting for that coroutine.
     */
    fun restore() {
        abortActuatorTest() // Stop manual test if active
        controller.restoreControl()
    }

    /**
     * Safety checks are evaluated against the latest telemetry snapshot and the demo flag at call
     * time. A rejection is published immediately, with no job started and any running test left
     * untouched.
     */
    fun startActuatorTest(actuator: ActuatorDefinition) {
        val currentTime = System.currentTimeMillis()
        val currentTelemetry = state.value.telemetry
        val active = activeVehicle.value

        // Run Safety Guard checks
        val safetyChecks = ActuatorSafetyGuard.evaluate(
            actuator = actuator,
            telemetry = currentTelemetry,
            isRealVehicle = !active.isDemo,
            nowMillis = currentTime
        )

        if (!ActuatorSafetyGuard.canExecute(safetyChecks)) {
            // The first failed check supplies the reason and suggestion. If canExecute refuses
            // without any failed check, the fixed texts are used instead.
            val firstFail = safetyChecks.find { !it.passed }
            _actuatorLiveState.value = ActuatorLiveState.Rejected(
                actuator = actuator,
                nrcCode = null,
                reason = firstFail?.label ?: "Condiciones de seguridad no cumplidas",
                suggestion = firstFail?.detail ?: "Revisa que el vehículo cumpla con los requisitos operativos."
            )
            return
        }

        // Only one actuator job runs at a time; starting a new test cancels the previous one, and
        // a real test still running is restored below before the new command is sent.
        val running = (_actuatorLiveState.value as? ActuatorLiveState.Testing)?.takeIf { it.isRealVehicle }?.actuator
        // running is read before this cancel so the new job can restore the previous actuator
        // itself.
        activeActuatorJob?.cancel()

        // expectedSeconds sets both the demo countdown and the real hold time.
        val totalDuration = actuator.expectedSeconds

        if (active.isDemo) {
            activeActuatorJob = viewModelScope.launch {
                _actuatorLiveState.value = ActuatorLiveState.Testing(
                    actuator = actuator,
                    remainingSeconds = totalDuration,
                    progress = 0f,
                    isRealVehicle = false,
                    safetyChecks = safetyChecks
                )
                // One tick per second. With 5 seconds, after 2 ticks remaining is 3 and progress
                // is (5 - 3) / 5 = 0.4. A duration of 0 skips the loop and goes straight to
                // Success.
                var remaining = totalDuration
                while (remaining > 0) {
                    delay(1000)
                    remaining--
                    _actuatorLiveState.value = ActuatorLiveState.Testing(
                        actuator = actuator,
                        remainingSeconds = remaining,
                        progress = (totalDuration - remaining).toFloat() / totalDuration,
                        isRealVehicle = false,
                        safetyChecks = safetyChecks
                    )
                }
                _actuatorLiveState.value = ActuatorLiveState.Success(
                    actuator = actuator,
                    message = "Prueba simulada finalizada exitosamente.",
                    rawResponseHex = "6F 01 00 (DEMO)",
                    wasRealVehicle = false
                )
            }
        } else {
            // On IO this publishes a starting Testing state, pauses polling, restores any
            // displaced actuator, and then sends the activation command.
            activeActuatorJob = viewModelScope.launch(Dispatchers.IO) {
                // Initialize testing state
                _actuatorLiveState.value = ActuatorLiveState.Testing(
                    actuator = actuator,
                    remainingSeconds = totalDuration,
                    progress = 0.05f, // Initializing
                    isRealVehicle = true,
                    safetyChecks = safetyChecks
                )

                // Suspende temporalmente el loop de telemetría
                // A cancelled running test had already stopped the polling, which is owed back.
                val wasPolling = realPollingJob?.isActive == true || running != null
                // Cancelling here and restarting only when wasPolling is true returns polling to
                // its earlier state on each of the three endings below.
                realPollingJob?.cancel()
                running?.let { bluetoothManager.restoreActuator(it) }

                // Ejecutar la activación
                val execRes = bluetoothManager.executeActuator(actuator)

                // On a transport failure no restoreActuator is sent for this actuator; polling
                // comes back and the state becomes Rejected with the failure detail.
                if (execRes is TransportResult.Failure) {
                    if (wasPolling) startRealTelemetryLoop()
                    _actuatorLiveState.value = ActuatorLiveState.Rejected(
                        actuator = actuator,
                        nrcCode = null,
                        reason = "Fallo de comunicación: ${execRes.detail}",
                        suggestion = "Comprueba la conexión física con el adaptador Bluetooth."
                    )
                    return@launch
                }

                val response = (execRes as TransportResult.Success).value
                if (!response.success) {
                    // ECU rejected, restore actuator control
                    bluetoothManager.restoreActuator(actuator)
                    if (wasPolling) startRealTelemetryLoop()

                    // An errorCode of 0x22 selects the engine-state hint, and any other code gets
                    // the OEM-protocol hint.
                    val nextCondition = when (response.errorCode) {
                        0x22 -> "Verifica si el motor debe estar apagado (KOEO) o encendido."
                        else -> "Es posible que la versión de software de la ECU requiera una clave de desbloqueo o protocolo OEM específico."
                    }

                    _actuatorLiveState.value = ActuatorLiveState.Rejected(
                        actuator = actuator,
                        nrcCode = response.errorCode,
                        reason = response.message,
                        suggestion = nextCondition
                    )
                    return@launch
                }

                // Success, wait duration while updating UI clock
                val startTime = System.currentTimeMillis()
                // Example: totalDuration 10 gives endTime = start + 10000 ms. At 2500 ms elapsed,
                // remainingSec is 7500 / 1000 = 7 by integer division and progress is 0.25. The
                // state refreshes every 500 ms until endTime passes.
                val endTime = startTime + totalDuration * 1000L

                while (System.currentTimeMillis() < endTime) {
                    val elapsed = System.currentTimeMillis() - startTime
                    val remainingSec = maxOf(0, ((endTime - startTime - elapsed) / 1000).toInt())
                    val progress = (elapsed.toFloat() / (totalDuration * 1000L)).coerceIn(0f, 1f)

                    _actuatorLiveState.value = ActuatorLiveState.Testing(
                        actuator = actuator,
                        remainingSeconds = remainingSec,
                        progress = progress,
                        isRealVehicle = true,
                        safetyChecks = safetyChecks
                    )
                    delay(500) // Polling loop in coroutine
                }

                // Timer expired. Restore ECU control
                bluetoothManager.restoreActuator(actuator)

                // Retomamos el monitoreo EN VIVO de los sensores de la ECU
                if (wasPolling) startRealTelemetryLoop()

                // Success carries the message and raw hex from the activation response, not from
                // the restore.
                _actuatorLiveState.value = ActuatorLiveState.Success(
                    actuator = actuator,
                    message = response.message,
                    rawResponseHex = response.rawResponse,
                    wasRealVehicle = true
                )
            }
        }
    }

    /**
     * The actuator is read before the job is cancelled because only a Testing state leads to
     * Aborted; a Rejected or Success state becomes Idle.
     */
    fun abortActuatorTest() {
        val testing = _actuatorLiveState.value as? ActuatorLiveState.Testing
        val act = testing?.actuator

        activeActuatorJob?.cancel()
        activeActuatorJob = null

        // For a real vehicle emergencyRestoreAll is called and polling restarts unconditionally,
        // even if it was not running before the test.
        viewModelScope.launch(Dispatchers.IO) {
            val active = activeVehicle.value
            if (!active.isDemo) {
                bluetoothManager.emergencyRestoreAll()
                // Retomamos el monitoreo EN VIVO de los sensores de la ECU inmediatamente
                startRealTelemetryLoop()
            }
            if (act != null) {
                _actuatorLiveState.value = ActuatorLiveState.Aborted(
                    actuator = act,
                    reason = "Prueba detenida por el operador. Control devuelto a la ECU."
                )
            } else {
                _actuatorLiveState.value = ActuatorLiveState.Idle
            }
        }
    }

    fun resetActuatorState() {
        _actuatorLiveState.value = ActuatorLiveState.Idle
    }

    /**
     * The abort is launched before the controller is told, but its restore finishes
     * asynchronously.
     */
    fun onBackground() {
        // Automatic actuator cancellation & restore on background
        abortActuatorTest()
        controller.onBackground()
    }

    // --- Bluetooth SPP Actions ---

    fun getPairedBluetoothDevices(): List<BluetoothDeviceItem> = bluetoothManager.getPairedDevices()

    /**
     * Opens the link only; unlike connectReal, it neither switches the controller to real mode nor
     * starts polling.
     */
    suspend fun connectBluetooth(address: String): TransportResult<Unit> {
        return bluetoothManager.connect(address)
    }

    /**
     * Passes the adapter's VIN read straight through, together with its TransportResult.
     */
    suspend fun readVinFromAdapter(): TransportResult<String> {
        return bluetoothManager.readVinElectronic()
    }

    /**
     * Cancels polling itself, so calling this alone also stops the loop.
     */
    fun disconnectBluetooth() {
        realPollingJob?.cancel()
        realPollingJob = null
        // NonCancellable lets the disconnect run even from onCleared, after viewModelScope is
        // cancelled.
        viewModelScope.launch(NonCancellable) { bluetoothManager.disconnect() }
    }

    /**
     * Shutdown runs in this order: the controller's background handling, a full disconnect (which
     * closes Bluetooth only for non-demo vehicles), then disconnectBluetooth regardless of the
     * demo flag.
     */
    override fun onCleared() {
        // Safe resource cleanup
        controller.onBackground()
        controller.disconnect()
        disconnectBluetooth()
        super.onCleared()
    }

    companion object {
        // The app's settings: the vPIC service's address, the public one unless set.
        const val SETTINGS = "ixnolix_settings"
        const val VPIC_BASE_URL = "vpic_base_url"
    }
}
