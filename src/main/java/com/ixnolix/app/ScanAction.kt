/*
 * Exposes the model's scan as a no-argument callback bound to that instance.
 */
package com.ixnolix.app

internal fun scanAction(viewModel: IxnolixViewModel): () -> Unit = viewModel::scan
