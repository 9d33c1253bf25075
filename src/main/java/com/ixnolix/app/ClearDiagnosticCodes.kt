/*
 * Suspends while the given model clears its codes, adding nothing else.
 */
package com.ixnolix.app

internal suspend fun clearDiagnosticCodes(model: IxnolixViewModel) {
    model.clearCodes()
}
