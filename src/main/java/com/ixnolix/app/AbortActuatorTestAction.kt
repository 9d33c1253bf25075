/*
 * Exposes the model's abortActuatorTest as a no-argument callback bound to that instance.
 */
package com.ixnolix.app

internal fun abortActuatorTestAction(viewModel: IxnolixViewModel): () -> Unit = viewModel::abortActuatorTest
