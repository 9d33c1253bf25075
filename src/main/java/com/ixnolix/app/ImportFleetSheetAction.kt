/*
 * Runs one fleet import from the current sheet state. It picks the CSV or JSON importer from
 * importFormat and passes in the raw text and duplicate strategy. It then stores the returned
 * result and clears isImporting.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ixnolix.core.identity.DuplicateStrategy
import com.ixnolix.core.identity.FleetImportResult

internal suspend fun importFleetSheetAction(
    onImportCsv: suspend (String, DuplicateStrategy) -> FleetImportResult,
    onImportJson: suspend (String, DuplicateStrategy) -> FleetImportResult,
    importFormat: MutableIntState,
    rawText: MutableState<String>,
    duplicateStrategy: MutableState<DuplicateStrategy>,
    importResult: MutableState<FleetImportResult?>,
    isImporting: MutableState<Boolean>
) {
    // Format 0 is CSV, anything else is JSON.
    val result = if (importFormat.intValue == 0) {
        onImportCsv(rawText.value, duplicateStrategy.value)
    } else {
        onImportJson(rawText.value, duplicateStrategy.value)
    }
    // The result is written before the flag is cleared, so by the time isImporting reads false the
    // new result is already set.
    importResult.value = result
    isImporting.value = false
}
