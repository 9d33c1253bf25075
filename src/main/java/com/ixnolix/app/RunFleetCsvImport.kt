/*
 * Imports fleet records from CSV text through the model, handling duplicate entries by the given
 * strategy.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.FleetImportResult

internal suspend fun runFleetCsvImport(
    model: IxnolixViewModel,
    csv: String,
    strategy: DuplicateStrategy,
): FleetImportResult = model.importFleetCsv(csv, strategy)
