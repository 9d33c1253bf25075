package com.ixnolix.core

/**
 * A negative reply may carry an NRC code; it stays null when positive.
 */
data class ActuatorExecutionResponse(
    val isPositive: Boolean,
    val rawHex: String,
    val nrcCode: Int? = null,
    val message: String
)
