package com.ixnolix.core.identity

import kotlinx.coroutines.flow.StateFlow

/**
 * Contrato del almacén del Garage: decide dónde vive la colección de
 * vehículos del usuario, separado del modelo de dominio.
 */
interface GarageRepository {
    /** Colección de vehículos del usuario. */
    val garageState: StateFlow<List<VehicleRecord>>

    /** Vehículo actualmente seleccionado. */
    val activeVehicleState: StateFlow<VehicleRecord>

    /** Guarda el vehículo y devuelve el registro resultante. */
    suspend fun saveVehicle(record: VehicleRecord): VehicleRecord

    /** Guarda varios vehículos y devuelve la colección resultante. */
    suspend fun saveAll(records: List<VehicleRecord>): List<VehicleRecord>

    /** Elimina por id. */
    suspend fun deleteVehicle(id: String): Boolean

    /** Selecciona el vehículo activo por id. */
    suspend fun setActiveVehicle(id: String): VehicleRecord?

    suspend fun getAllVehicles(): List<VehicleRecord>

    /**
     * Returns null when no vehicle has the given id.
     */
    suspend fun getVehicleById(id: String): VehicleRecord?
}
