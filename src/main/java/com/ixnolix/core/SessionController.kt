/*
 * Runs one diagnostic session as a state machine whose only output is the state flow of immutable
 * snapshots. The connect calls move the session to READY. A demo session is then driven by
 * repeated tick() calls, which make up telemetry, finish timed demo fault scans and advance
 * simulated cylinder tests. A real session is fed from outside through updateRealTelemetry,
 * setRealFaults, setFreezeFrame and setMonitorStatus. Every state change goes through publish,
 * which recomputes safety checks, and messages go through event, which adds them to the front of a
 * capped timeline. Demo scans and tests only finish if callers keep calling tick().
 */
package com.ixnolix.core

import kotlin.math.ceil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The default clock turns System.nanoTime into milliseconds, which only means something as a
 * difference, so deadlines and sample times are compared with each other and never with wall time;
 * another clock can be injected.
 */
class SessionController(
    private val clock: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    companion object {
        /**
         * A demo scan started by scanFaults finishes on the first tick at or after this many
         * milliseconds.
         */
        const val SCAN_DURATION_MILLIS = 1_500L
        /**
         * tick uses this both as the offset for the test deadline and as the divisor for progress.
         */
        const val TEST_DURATION_MILLIS = 5_000L
        /**
         * event keeps only the newest 40 timeline entries.
         */
        private const val MAX_EVENTS = 40

        /**
         * Indexed by cylinder minus one, so cylinder 3 reads 63; the simulated rpm during a test
         * and the completed result both use the same drop.
         */
        private val demoDrops = intArrayOf(145, 148, 63, 144)
        /**
         * tick sets this fixed list as the session's faults when a demo scan completes.
         */
        private val demoFaults = listOf(
            DiagnosticFault(
                "P0303",
                "Fallo de combustión · cilindro 3",
                "Código ficticio para explorar el flujo de diagnóstico. No representa un vehículo real.",
                FaultSeverity.WARNING,
                "Almacenado · demo",
            ),
            DiagnosticFault(
                "P0171",
                "Mezcla pobre · banco 1",
                "Ejemplo de lectura OBD. Una causa real requiere pruebas adicionales.",
                FaultSeverity.INFO,
                "Almacenado · demo",
            ),
        )
    }

    // Each mutation writes here while holding the instance lock, and snapshots are immutable, so
    // readers never see a half-updated value.
    private val _state = MutableStateFlow(SessionSnapshot())
    val state: StateFlow<SessionSnapshot> = _state.asStateFlow()

    // tick, scanFaults, onBackground and disconnect branch on this copy, not on the snapshot's
    // profile.
    private var currentProfile = VehicleProfile()
    // Picks the variation slot in sample; connectDemo resets it.
    private var sampleSequence = 0
    // Id source for timeline events; it is never reset, so ids stay unique across profiles and
    // reconnects.
    private var sequence = 0L
    // Set only for demo scans; null means no demo scan is pending, which tick treats as a deadline
    // that never arrives.
    private var scanDeadline: Long? = null

    @Synchronized
    fun setProfile(profile: VehicleProfile) {
        // Switching vehicles ends the current connection first, which also stops and logs any
        // running test.
        if (_state.value.isConnected) disconnect()
        currentProfile = profile
        // Starts from a fresh snapshot, so the previous vehicle's faults, results and telemetry
        // are dropped; only the event timeline carries over.
        publish(SessionSnapshot(events = _state.value.events, profile = profile), clock())
        event("Vehículo activo: ${profile.displayName}.", EventLevel.INFO)
    }

    @Synchronized
    fun connectDemo() {
        // A repeated connect is ignored and nothing is logged.
        if (_state.value.isConnected) return
        // Restarting the counter makes the first sample use variation 0, which gives 824 rpm at
        // 13.8 V.
        sampleSequence = 0
        val now = clock()
        publish(
            SessionSnapshot(
                phase = SessionPhase.READY,
                telemetry = sample(now),
                events = _state.value.events,
                profile = currentProfile,
            ),
            now,
        )
        event(
            "Simulador conectado. Todos los datos y pruebas son ficticios.",
            EventLevel.SUCCESS,
        )
    }

    @Synchronized
    fun connectReal(adapterName: String) {
        if (_state.value.isConnected) return
        val now = clock()
        // No telemetry is set here; it keeps the snapshot default until updateRealTelemetry is
        // called.
        publish(
            SessionSnapshot(
                phase = SessionPhase.READY,
                events = _state.value.events,
                profile = currentProfile,
            ),
            now,
        )
        event(
            "Adaptador $adapterName conectado. Lectura de telemetría OBD-II activa.",
            EventLevel.SUCCESS,
        )
    }

    @Synchronized
    fun updateRealTelemetry(realTelemetry: Telemetry) {
        val now = clock()
        // Replaces only the telemetry; phase, faults and any active test stay as they are.
        publish(_state.value.copy(telemetry = realTelemetry), now)
    }

    @Synchronized
    fun disconnect() {
        if (!_state.value.isConnected) return
        // Stopping the test before the snapshot is rebuilt lets its stop message land in the
        // events that the new snapshot keeps.
        if (_state.value.activeTest != null) finishTest(false, "Prueba detenida antes de desconectar.")
        // Clears a pending demo scan so that a later tick cannot complete it.
        scanDeadline = null
        val demo = currentProfile.isDemo
        // The fresh snapshot drops faults, results and telemetry.
        publish(
            SessionSnapshot(
                events = _state.value.events,
                profile = currentProfile,
            ),
            clock(),
        )
        event(
            if (demo) "Simulador desconectado." else "Adaptador desconectado.",
            EventLevel.INFO,
        )
    }

    @Synchronized
    fun scanFaults() {
        // Refuses while scanning or testing, as well as when disconnected.
        if (_state.value.phase != SessionPhase.READY) {
            event("Conecta la sesión y finaliza la operación actual para leer códigos.", EventLevel.WARNING)
            return
        }
        if (!currentProfile.isDemo) {
            // Real scans have no deadline; they stay in SCANNING until setRealFaults reports back.
            startRealScanning()
            return
        }
        // For example, at clock 10_000 the deadline is 11_500, and the first tick at or after that
        // publishes demoFaults.
        scanDeadline = clock() + SCAN_DURATION_MILLIS
        publish(_state.value.copy(phase = SessionPhase.SCANNING), clock())
        event("Leyendo códigos del vehículo simulado…", EventLevel.INFO)
    }

    @Synchronized
    fun startRealScanning() {
        // This method is public, so it repeats the READY guard for direct callers.
        if (_state.value.phase != SessionPhase.READY) return
        publish(_state.value.copy(phase = SessionPhase.SCANNING), clock())
        event("Consultando códigos de falla a la ECU vía OBD-II…", EventLevel.INFO)
    }

    @Synchronized
    fun setRealFaults(faults: List<DiagnosticFault>, detailText: String? = null) {
        // A read that ends after a disconnect does not bring the session back to READY.
        if (!_state.value.isConnected) return
        val now = clock()
        val current = _state.value
        // An explicit detailText wins; otherwise the message counts the codes, and an empty list
        // is logged as success rather than as a warning.
        val text = detailText
            ?: if (faults.isEmpty()) {
                "Lectura completada · 0 códigos de avería (MIL apagada)."
            } else {
                "Lectura completada · ${faults.size} código(s) detectado(s) por la ECU."
            }
        // The phase returns to READY even when no scan was running, and the given list replaces
        // any earlier faults.
        publish(current.copy(phase = SessionPhase.READY, faults = faults), now)
        event(text, if (faults.isEmpty()) EventLevel.SUCCESS else EventLevel.WARNING)
    }

    @Synchronized
    fun setFreezeFrame(data: FreezeFrameData?) {
        // Passing null clears the stored freeze frame; there is no connection check.
        val now = clock()
        publish(_state.value.copy(freezeFrame = data), now)
    }

    @Synchronized
    fun setMonitorStatus(status: MonitorStatus?) {
        // Like setFreezeFrame, this replaces one field, and null clears it.
        val now = clock()
        publish(_state.value.copy(monitorStatus = status), now)
    }

    @Synchronized
    fun clearRealFaults() {
        val now = clock()
        // The freeze frame is dropped along with the codes; monitor status is left as it was.
        publish(_state.value.copy(faults = emptyList(), freezeFrame = null), now)
        event("Códigos de avería borrados (Modo 04). Testigo MIL reiniciado.", EventLevel.SUCCESS)
    }

    @Synchronized
    fun startCylinderTest(cylinder: Int) {
        val now = clock()
        val current = _state.value
        // The guards run in order: real profiles are refused outright, then the cylinder number is
        // checked, then the phase and the safety checks.
        if (!current.profile.isDemo) {
            event(
                "Prueba de balance bloqueada en vehículos reales por seguridad. Requiere procedimiento documentado del fabricante.",
                EventLevel.WARNING,
            )
            return
        }
        // Valid numbers run from 1 to the profile's cylinder count, so 0 and negative values are
        // refused.
        if (cylinder !in 1..current.profile.cylinderCount) {
            event("El cilindro seleccionado no existe en el perfil demo.", EventLevel.WARNING)
            return
        }
        val checks = DemoSafetyPolicy.evaluate(current.telemetry, now)
        // On refusal the evaluated checks are still published, so the blocking conditions show up
        // in the state.
        if (current.phase != SessionPhase.READY || checks.any { !it.passed }) {
            publish(current.copy(safetyChecks = checks), now)
            event("Prueba no disponible: conecta la demo y verifica las condiciones.", EventLevel.WARNING)
            return
        }

        // The baseline rpm is the reading when the test starts; on every tick, sample subtracts
        // this cylinder's drop from it.
        val test = CylinderTest(cylinder, 5, 0f, now, now + TEST_DURATION_MILLIS, current.telemetry!!.rpm)
        publish(
            current.copy(
                phase = SessionPhase.TESTING,
                activeTest = test,
            ),
            now,
        )
        event("Balance simulado del cilindro $cylinder iniciado · 5 segundos.", EventLevel.INFO)
    }

    @Synchronized
    fun restoreControl() {
        // Does nothing when no test is running.
        if (_state.value.activeTest != null) finishTest(false, "Prueba detenida. Simulación restaurada.")
    }

    @Synchronized
    fun onBackground() {
        if (_state.value.activeTest != null) finishTest(false, "Prueba simulada detenida al salir de la pantalla.")
        // Only a demo scan is cancelled; a real scan stays in SCANNING and waits for
        // setRealFaults.
        if (_state.value.phase == SessionPhase.SCANNING && currentProfile.isDemo) {
            scanDeadline = null
            publish(_state.value.copy(phase = SessionPhase.READY), clock())
            event("Lectura demo cancelada al salir de la pantalla.", EventLevel.INFO)
        }
    }

    @Synchronized
    fun tick() {
        // tick never drives real sessions; their data only arrives through the set and update
        // methods.
        if (!_state.value.isConnected || !currentProfile.isDemo) return
        val now = clock()
        val current = _state.value
        val activeTest = current.activeTest

        if (activeTest != null) {
            val checks = DemoSafetyPolicy.evaluate(current.telemetry, now)
            // A clock earlier than the start time, or any failing check, aborts the test before
            // the deadline is checked.
            if (now < activeTest.startedAtMillis || checks.any { !it.passed }) {
                finishTest(false, "Prueba simulada detenida: datos vencidos o condiciones fuera de rango.")
                return
            }
            if (now >= activeTest.deadlineMillis) {
                finishTest(true, "Balance simulado del cilindro ${activeTest.cylinder} completado.")
                return
            }
            // For example, a test started at 1_000 and ticked at 3_500 gets progress 2_500 / 5_000
            // = 0.5 and ceil(2_500 / 1_000) = 3 remaining seconds.
            val progress = ((now - activeTest.startedAtMillis).toFloat() / TEST_DURATION_MILLIS)
                .coerceIn(0f, 1f)
            publish(
                current.copy(
                    telemetry = sample(now, activeTest),
                    activeTest = activeTest.copy(
                        remainingSeconds = ceil((activeTest.deadlineMillis - now) / 1_000.0).toInt(),
                        progress = progress,
                    ),
                ),
                now,
            )
            return
        }

        // A missing deadline is compared with Long.MAX_VALUE, so the scan never completes here.
        if (current.phase == SessionPhase.SCANNING && now >= (scanDeadline ?: Long.MAX_VALUE)) {
            scanDeadline = null
            publish(
                current.copy(
                    phase = SessionPhase.READY,
                    telemetry = sample(now),
                    faults = demoFaults,
                ),
                now,
            )
            event("Lectura demo completada · 2 códigos de ejemplo.", EventLevel.SUCCESS)
            return
        }

        // An idle demo tick only refreshes the telemetry.
        publish(current.copy(telemetry = sample(now)), now)
    }

    // Only called from synchronized methods, so it runs under their lock; it returns quietly when
    // no test is active.
    private fun finishTest(completed: Boolean, text: String) {
        val current = _state.value
        val test = current.activeTest ?: return
        // An aborted test records a drop of 0 with completed set to false.
        val result = CylinderResult(
            cylinder = test.cylinder,
            rpmDrop = if (completed) demoDrops[test.cylinder - 1] else 0,
            completed = completed,
        )
        val now = clock()
        // Any earlier result for the same cylinder is replaced, then the list is sorted by
        // cylinder, so no cylinder appears twice.
        publish(
            current.copy(
                phase = SessionPhase.READY,
                activeTest = null,
                telemetry = sample(now),
                cylinderResults = (current.cylinderResults.filterNot { it.cylinder == test.cylinder } + result)
                    .sortedBy { it.cylinder },
            ),
            now,
        )
        event(text, if (completed) EventLevel.SUCCESS else EventLevel.WARNING)
    }

    private fun sample(now: Long, test: CylinderTest? = null): Telemetry {
        // Consecutive calls step through the eight variation slots and then wrap around.
        val slot = sampleSequence++ % 8
        val variation = listOf(0, 4, 7, 3, -2, -5, -1, 2)[slot]
        // For example, during a test with baseline 830 on cylinder 2 with variation 4, rpm is 830
        // - 148 + 4 = 686; without a test it is 824 plus the variation.
        val rpm = test?.let { it.baselineRpm - demoDrops[it.cylinder - 1] + variation } ?: 824 + variation
        // Voltage and intake temperature move with the same variation, so variation 7 gives 13.87
        // and 24.7.
        return Telemetry(
            rpm = rpm,
            speedKph = 0,
            coolantC = 89,
            voltage = 13.8 + variation / 100.0,
            airIntakeCelsius = 24 + variation / 10.0,
            sampledAtMillis = now,
        )
    }

    // Safety checks only apply to the demo profile; real vehicles get none.
    private fun publish(snapshot: SessionSnapshot, now: Long) {
        // Checks are recomputed from the snapshot's own telemetry at the given time, which
        // overwrites any safetyChecks the caller put in it.
        val checks = if (snapshot.profile.isDemo) DemoSafetyPolicy.evaluate(snapshot.telemetry, now) else emptyList()
        _state.value = snapshot.copy(safetyChecks = checks)
    }

    private fun event(text: String, level: EventLevel) {
        sequence += 1
        // The newest event goes first, and take drops the oldest once there are more than 40.
        val timeline = (listOf(SessionEvent(sequence, text, level)) + _state.value.events).take(MAX_EVENTS)
        // message is set to the newest event's text; this is a second write after publish, so a
        // collector may see the snapshot before its event.
        _state.value = _state.value.copy(events = timeline, message = text)
    }
}
