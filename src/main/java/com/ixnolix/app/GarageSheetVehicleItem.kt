/*
 * Returns the composable content for one garage list row. It takes the vehicle at the index and
 * marks it active when its id equals activeVehicleId. It then hands VehicleGarageCard three action
 * objects bound to that vehicle.
 */
package com.ixnolix.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.ixnolix.core.identity.VehicleRecord

/**
 * Each action is remembered per callback and vehicle, so the card gets the same instances across
 * recompositions until either key changes.
 */
fun GarageSheetVehicleItem(
    items: List<VehicleRecord>,
    activeVehicleId: String,
    onSelectVehicle: (String) -> Unit,
    onOpenDetail: (VehicleRecord) -> Unit,
    onDeleteVehicle: (String) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val veh     = items[index]
    val active  = veh.id == activeVehicleId
    val onSelect = remember(onSelectVehicle, veh) { GarageSheetSelectAction(onSelectVehicle, veh) }
    val onOpen   = remember(onOpenDetail, veh)   { GarageSheetOpenDetailAction(onOpenDetail, veh) }
    val onDel    = remember(onDeleteVehicle, veh){ GarageSheetDeleteAction(onDeleteVehicle, veh) }
    VehicleGarageCard(
        vehicle      = veh,
        isActive     = active,
        onSelect     = onSelect,
        onOpenDetail = onOpen,
        onDelete     = onDel
    )
}
