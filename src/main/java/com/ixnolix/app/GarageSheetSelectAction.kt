/*
 * A zero-argument action that passes the captured vehicle's id to the select callback.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.VehicleRecord

internal class GarageSheetSelectAction(
    private val onSelectVehicle: (String) -> Unit,
    private val veh: VehicleRecord
) : Function0<Unit> {
    override fun invoke() {
        onSelectVehicle(veh.id)
    }
}
