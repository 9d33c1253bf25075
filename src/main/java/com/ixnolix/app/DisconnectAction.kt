/*
 * Exposes the model's disconnect as a no-argument callback bound to that instance.
 */
package com.ixnolix.app

internal fun disconnectAction(viewModel: IxnolixViewModel): () -> Unit = viewModel::disconnect
