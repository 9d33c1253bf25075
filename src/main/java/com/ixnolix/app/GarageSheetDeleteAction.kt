/*
 * A zero-argument action that passes the captured vehicle's id to the delete callback.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.VehicleRecord

internal class GarageSheetDeleteAction(
    private val onDeleteVehicle: (String) -> Unit,
    private val veh: VehicleRecord
) : Function0<Unit> {
    override fun invoke() {
        onDeleteVehicle(veh.id)
    }
}
