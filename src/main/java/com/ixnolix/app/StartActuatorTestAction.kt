/*
 * Exposes the model's startActuatorTest as a callback taking one actuator definition.
 */
package com.ixnolix.app

import com.ixnolix.core.ActuatorDefinition

internal fun startActuatorTestAction(viewModel: IxnolixViewModel): (ActuatorDefinition) -> Unit = viewModel::startActuatorTest
