package com.ixnolix.stubs.elm327

/*
 * Stand-in for a real car on the OBD-II port, used behind Elm327Simulator: mutable state that
 * tests set (engine, sensors, stored codes, freeze frame, VIN, the ECU modules and the outputs
 * each one can drive). The simulator encodes every reply from this state; nothing is replayed.
 * The car speaks ISO 15765-4 CAN 11-bit/500 kbit only.
 */

/** Engine state an output or routine needs before the module accepts it (else NRC 0x22). */
enum class EngineCondition { ENGINE_OFF, ENGINE_RUNNING, ANY }

/** The values the engine ECU stored when the fault [dtc] set (OBD Mode 02, frame 0). */
data class FreezeFrame(
    val dtc: String,
    val rpm: Int,
    val speedKph: Int,
    val coolantC: Int,
    val loadPercent: Double,
)

/**
 * One ECU on the bus, addressed with ATSH [requestHeader]; it replies from requestHeader + 8
 * (7E0 -> 7E8). [outputs] are the UDS 0x2F data identifiers it can drive, [routines] the UDS 0x31
 * routine identifiers, [systemTests] the OBD Mode 08 test ids.
 */
class SimulatedModule(
    val requestHeader: Int,
    val outputs: MutableMap<Int, EngineCondition> = mutableMapOf(),
    val routines: MutableMap<Int, EngineCondition> = mutableMapOf(),
    val systemTests: MutableMap<Int, EngineCondition> = mutableMapOf(),
) {
    val responseHeader: Int get() = requestHeader + 8

    /** Outputs under tester control (0x2F shortTermAdjustment not yet returned to the ECU). */
    val activeOutputs: MutableSet<Int> = mutableSetOf()
    val runningRoutines: MutableSet<Int> = mutableSetOf()
    val activeSystemTests: MutableSet<Int> = mutableSetOf()
    var extendedSession: Boolean = false

    /** Back to the default session: the ECU takes every output back, as after an S3 timeout. */
    fun endSession() {
        extendedSession = false
        activeOutputs.clear()
        runningRoutines.clear()
    }
}

class SimulatedCar {
    /** With the ignition off no ECU answers and the CAN bus is silent. */
    @Volatile var ignitionOn: Boolean = true
    @Volatile var engineRunning: Boolean = true

    /** Idle speed while running; reported as 0 with the engine off. */
    @Volatile var rpm: Int = 800
    @Volatile var speedKph: Int = 0
    @Volatile var coolantC: Int = 88
    @Volatile var loadPercent: Double = 22.0

    /** Read by ATRV (battery at the OBD socket) and by PID 42 (control module voltage). */
    @Volatile var voltage: Double = 14.1

    @Volatile var storedDtcs: List<String> = listOf("P0301", "P0420")
    @Volatile var freezeFrame: FreezeFrame? = FreezeFrame("P0301", rpm = 2150, speedKph = 64, coolantC = 92, loadPercent = 47.1)

    /** Set by a Mode 04 clear: the readiness monitors start over and report incomplete. */
    @Volatile var monitorsIncomplete: Boolean = false

    /** A valid 17-character VIN (check digit 3 at position 9). */
    @Volatile var vin: String = "3VWSE29M3YM108257"

    /**
     * The engine ECU (7E0) also answers the OBD services; the others only UDS. The defaults mirror
     * the outputs of the app's actuator catalog; remove entries to make a module lack them.
     */
    val modules: MutableList<SimulatedModule> = java.util.concurrent.CopyOnWriteArrayList(
        listOf(
            SimulatedModule(
                0x7E0,
                outputs = mutableMapOf(
                    0x0101 to EngineCondition.ENGINE_OFF, 0x0102 to EngineCondition.ENGINE_OFF,
                    0x0110 to EngineCondition.ENGINE_OFF, 0x0120 to EngineCondition.ENGINE_OFF,
                    0x0201 to EngineCondition.ENGINE_RUNNING, 0x0202 to EngineCondition.ENGINE_RUNNING,
                    0x0203 to EngineCondition.ENGINE_RUNNING, 0x0204 to EngineCondition.ENGINE_RUNNING,
                ),
                routines = mutableMapOf(0x0201 to EngineCondition.ENGINE_OFF),
                systemTests = mutableMapOf(0x01 to EngineCondition.ENGINE_OFF),
            ),
            SimulatedModule(0x7E1),
            SimulatedModule(0x720, outputs = mutableMapOf(0xF001 to EngineCondition.ANY), routines = mutableMapOf(0x0202 to EngineCondition.ENGINE_OFF)),
            SimulatedModule(0x726, outputs = mutableMapOf(0x2001 to EngineCondition.ANY)),
        ),
    )

    /**
     * Any stored code lights the MIL here; on a real car only faults that command the lamp do, so
     * stored codes can coexist with the MIL off.
     */
    val milOn: Boolean get() = storedDtcs.isNotEmpty()

    fun module(requestHeader: Int): SimulatedModule? = modules.firstOrNull { it.requestHeader == requestHeader }

    fun reportedRpm(): Int = if (engineRunning) rpm else 0

    /** Mode 04: stored codes and the freeze frame go, and the monitors restart. */
    fun clearDiagnosticInformation() {
        storedDtcs = emptyList()
        freezeFrame = null
        monitorsIncomplete = true
    }

    /** Actuators only run on a parked car in the engine state the output asks for. */
    fun conditionsMet(condition: EngineCondition): Boolean = speedKph == 0 && when (condition) {
        EngineCondition.ENGINE_OFF -> !engineRunning
        EngineCondition.ENGINE_RUNNING -> engineRunning
        EngineCondition.ANY -> true
    }
}
