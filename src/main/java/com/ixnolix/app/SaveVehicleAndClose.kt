/*
 * Saves a vehicle record through the model, then clears the add-vehicle flag.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableState
import com.ixnolix.core.identity.VehicleRecord

internal suspend fun saveVehicleAndClose(
    model: IxnolixViewModel,
    record: VehicleRecord,
    showAddVehicle: MutableState<Boolean>,
) {
    model.saveVehicle(record)
    // Runs only after saveVehicle returns, so a thrown save leaves the flag set.
    showAddVehicle.value = false
}
