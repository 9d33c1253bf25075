/*
 * No-argument callback that, each time it is invoked, passes the actuator fixed at construction to
 * onStartTest.
 */
package com.ixnolix.app

import com.ixnolix.core.ActuatorDefinition

private class ActuatorStartTestClick(
    private val onStartTest: (ActuatorDefinition) -> Unit,
    private val actuator: ActuatorDefinition
) : () -> Unit {
    override fun invoke() = onStartTest(actuator)
}
