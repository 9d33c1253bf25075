/*
 * A zero-argument action that hands the whole captured vehicle record to the detail callback.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.VehicleRecord

internal class GarageSheetOpenDetailAction(
    private val onOpenDetail: (VehicleRecord) -> Unit,
    private val veh: VehicleRecord
) : Function0<Unit> {
    override fun invoke() {
        onOpenDetail(veh)
    }
}
