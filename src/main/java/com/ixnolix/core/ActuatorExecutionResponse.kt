/*
 * Outcome of one actuator command: success flag, raw reply, optional error code and a message.
 */
package com.ixnolix.core

data class ActuatorExecutionResponse(
    val success: Boolean,
    val rawResponse: String,
    val errorCode: Int? = null,
    val message: String
)
