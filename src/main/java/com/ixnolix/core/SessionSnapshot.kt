/*
 * Holds one immutable view of a diagnostic session, with defaults describing a disconnected
 * simulator. Its derived flags read only the phase and the safety checks.
 */
package com.ixnolix.core

data class SessionSnapshot(
    val phase: SessionPhase = SessionPhase.DISCONNECTED,
    val telemetry: Telemetry? = null,
    val faults: List<DiagnosticFault> = emptyList(),
    val freezeFrame: FreezeFrameData? = null,
    val monitorStatus: MonitorStatus? = null,
    val activeTest: CylinderTest? = null,
    val cylinderResults: List<CylinderResult> = emptyList(),
    val events: List<SessionEvent> = emptyList(),
    val profile: VehicleProfile = VehicleProfile(),
    val safetyChecks: List<SafetyCheck> = emptyList(),
    val message: String = "Conecta el simulador para explorar Ixnolix.",
) {
    val isConnected: Boolean get() = phase != SessionPhase.DISCONNECTED
    /**
     * At least one check is required, because all() on an empty list is true, so READY alone never
     * enables a test.
     */
    val canStartTest: Boolean get() = phase == SessionPhase.READY && safetyChecks.isNotEmpty() && safetyChecks.all { it.passed }
    val realControlEnabled: Boolean get() = false
}
