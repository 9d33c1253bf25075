/*
 * Describes one actuator test: the target module, the safety requirement, the command and stop
 * byte strings, and the expected run time, which defaults to 6.
 */
package com.ixnolix.core

data class ActuatorDefinition(
    val id: String,
    val name: String,
    val category: ActuatorCategory,
    val description: String,
    val targetEcu: TargetEcuModule,
    val safetyRequirement: EngineSafetyRequirement,
    val commandCodeBytes: String,
    val stopCodeBytes: String,
    val expectedSeconds: Int = 6,
    val protocolNotes: String = "UDS 0x2F / OBD-II"
)
