/*
 * Imports fleet records from JSON text through the model, handling duplicate entries by the given
 * strategy.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.FleetImportResult

internal suspend fun runFleetJsonImport(
    model: IxnolixViewModel,
    json: String,
    strategy: DuplicateStrategy,
): FleetImportResult = model.importFleetJson(json, strategy)
