/*
 * Collects vehicle records from a flow, and for each one sets the controller's profile from it,
 * then empties the model's RPM history.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.VehicleRecord
import kotlinx.coroutines.flow.FlowCollector

internal class VehicleRecordCollector(
    private val model: IxnolixViewModel,
) : FlowCollector<VehicleRecord> {
    override suspend fun emit(value: VehicleRecord) {
        model.controller.setProfile(value.toProfile())
        model._rpmHistory.value = emptyList()
    }
}
