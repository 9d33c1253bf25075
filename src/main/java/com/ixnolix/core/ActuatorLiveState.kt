/*
 * Models what an actuator test shows: idle, testing with remaining time, progress and safety
 * checks, then success, rejection or abort.
 */
package com.ixnolix.core

/**
 * Being sealed, a when over these five cases needs no else branch.
 */
sealed interface ActuatorLiveState {
    data object Idle : ActuatorLiveState
    data class Testing(
        val actuator: ActuatorDefinition,
        val remainingSeconds: Int,
        val progress: Float,
        val isRealVehicle: Boolean,
        val safetyChecks: List<SafetyCheck>
    ) : ActuatorLiveState
    data class Success(
        val actuator: ActuatorDefinition,
        val message: String,
        val rawResponseHex: String?,
        val wasRealVehicle: Boolean
    ) : ActuatorLiveState
    /**
     * nrcCode is nullable, so a rejection may carry no code.
     */
    data class Rejected(
        val actuator: ActuatorDefinition,
        val nrcCode: Int?,
        val reason: String,
        val suggestion: String
    ) : ActuatorLiveState
    data class Aborted(
        val actuator: ActuatorDefinition,
        val reason: String
    ) : ActuatorLiveState
}
