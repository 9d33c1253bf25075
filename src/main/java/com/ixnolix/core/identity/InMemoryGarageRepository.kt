/*
 * Holds vehicle records in an id-keyed, insertion-ordered map and republishes a fresh list
 * snapshot to garageState after each change. A separate active-vehicle flow is kept in step by
 * saves, deletes and setActiveVehicle, falling back to DEMO_VEHICLE_RECORD when no record is left.
 */
package com.ixnolix.core.identity

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * In-memory implementation of [GarageRepository].
 */
class InMemoryGarageRepository(
    initialVehicles: List<VehicleRecord> = listOf(DEMO_VEHICLE_RECORD)
) : GarageRepository {

    private val vehiclesMap = linkedMapOf<String, VehicleRecord>()
    private val _garageState = MutableStateFlow<List<VehicleRecord>>(emptyList())
    override val garageState: StateFlow<List<VehicleRecord>> = _garageState.asStateFlow()

    /**
     * If initialVehicles is empty, the demo record is active without being in the map.
     */
    private val _activeVehicleState = MutableStateFlow<VehicleRecord>(initialVehicles.firstOrNull() ?: DEMO_VEHICLE_RECORD)
    override val activeVehicleState: StateFlow<VehicleRecord> = _activeVehicleState.asStateFlow()

    init {
        initialVehicles.forEach { vehiclesMap[it.id] = it }
        _garageState.value = vehiclesMap.values.toList()
    }

    override suspend fun getAllVehicles(): List<VehicleRecord> = _garageState.value

    override suspend fun getVehicleById(id: String): VehicleRecord? = vehiclesMap[id]

    override suspend fun saveVehicle(record: VehicleRecord): VehicleRecord {
        // Stamp the record with the time it was saved
        val saved = record.copy(updatedAtMillis = System.currentTimeMillis())
        vehiclesMap[saved.id] = saved
        _garageState.value = vehiclesMap.values.toList()
        if (_activeVehicleState.value.id == saved.id) {
            _activeVehicleState.value = saved
        }
        return saved
    }

    override suspend fun saveAll(records: List<VehicleRecord>): List<VehicleRecord> {
        // Stores records as given, with no fresh timestamp, and leaves the active vehicle flow
        // unchanged.
        records.forEach { vehiclesMap[it.id] = it }
        _garageState.value = vehiclesMap.values.toList()
        return records
    }

    override suspend fun deleteVehicle(id: String): Boolean {
        val record = vehiclesMap[id] ?: return false
        // Demo records are never removed; the caller gets false, as for an unknown id.
        if (record.isDemo) return false
        vehiclesMap.remove(id)
        _garageState.value = vehiclesMap.values.toList()
        if (_activeVehicleState.value.id == id) {
            // The first remaining record, or the demo record if none is left, becomes active.
            _activeVehicleState.value = vehiclesMap.values.firstOrNull() ?: DEMO_VEHICLE_RECORD
        }
        return true
    }

    override suspend fun setActiveVehicle(id: String): VehicleRecord? {
        // Unknown ids return null and keep the current active vehicle.
        val active = vehiclesMap[id] ?: return null
        _activeVehicleState.value = active
        return active
    }
}
