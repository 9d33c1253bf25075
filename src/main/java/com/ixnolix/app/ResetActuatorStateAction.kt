/*
 * Exposes the model's resetActuatorState as a no-argument callback bound to that model.
 */
package com.ixnolix.app

internal fun resetActuatorStateAction(viewModel: IxnolixViewModel): () -> Unit = viewModel::resetActuatorState
