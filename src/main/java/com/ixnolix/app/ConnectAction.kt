/*
 * Exposes the model's connect as a no-argument callback bound to that instance.
 */
package com.ixnolix.app

internal fun connectAction(viewModel: IxnolixViewModel): () -> Unit = viewModel::connect
