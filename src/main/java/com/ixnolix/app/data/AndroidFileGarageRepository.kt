/*
 * Keeps a garage of vehicle records in an in-memory map keyed by id, mirrors it to a JSON file,
 * and publishes the record list and the active vehicle through two state flows. The constructor
 * loads the file synchronously and falls back to the demo record when the file is missing, yields
 * no records or cannot be read. Each suspend method switches to the IO dispatcher and holds one
 * mutex while it reads or changes the map. Mutating calls write the whole map to disk before
 * publishing the new list.
 */
package com.ixnolix.app.data

import com.ixnolix.core.identity.DEMO_VEHICLE_RECORD
import com.ixnolix.core.identity.GarageRepository
import com.ixnolix.core.identity.VehicleRecord
import com.ixnolix.core.identity.VehicleRecordJsonCodec
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * JSON-file-based implementation of GarageRepository.
 * Persists vehicle data to the given storage file.
 */
class AndroidFileGarageRepository(
    private val storageFile: File
) : GarageRepository {

    /**
     * Serializes every suspend method's access to vehiclesMap and both flows; the loading done
     * from init runs before any such call, so it does not take the lock.
     */
    private val mutex = Mutex()
    /**
     * A record whose id is already present replaces the old entry. mutableMapOf keeps insertion
     * order, which decides which record firstOrNull picks as the default active one.
     */
    private val vehiclesMap = mutableMapOf<String, VehicleRecord>()

    private val _garageState = MutableStateFlow<List<VehicleRecord>>(emptyList())
    override val garageState: StateFlow<List<VehicleRecord>> = _garageState.asStateFlow()

    /**
     * Starts as the demo record so the flow always holds a value before loading finishes.
     */
    private val _activeVehicleState = MutableStateFlow<VehicleRecord>(DEMO_VEHICLE_RECORD)
    override val activeVehicleState: StateFlow<VehicleRecord> = _activeVehicleState.asStateFlow()

    init {
        // Load initial data synchronously
        loadFromDiskSync()
    }

    /**
     * Three outcomes: no file, a file that parses, or a read or parse failure. Only the
     * missing-file case writes to disk here.
     */
    private fun loadFromDiskSync() {
        if (!storageFile.exists()) {
            vehiclesMap[DEMO_VEHICLE_RECORD.id] = DEMO_VEHICLE_RECORD
            _garageState.value = listOf(DEMO_VEHICLE_RECORD)
            _activeVehicleState.value = DEMO_VEHICLE_RECORD
            saveToDiskSync()
        } else {
            try {
                val jsonStr = storageFile.readText()
                val parsed = VehicleRecordJsonCodec.deserializeList(jsonStr)
                // A file holding no records is not rewritten; the map just gets the demo record in
                // memory.
                if (parsed.isEmpty()) {
                    vehiclesMap[DEMO_VEHICLE_RECORD.id] = DEMO_VEHICLE_RECORD
                } else {
                    parsed.forEach { record ->
                        vehiclesMap[record.id] = record
                    }
                    // The demo record is appended after the stored ones, so it comes last. For
                    // example, a file with A and B gives A, B, demo, with A active.
                    if (!vehiclesMap.containsKey(DEMO_VEHICLE_RECORD.id)) {
                        vehiclesMap[DEMO_VEHICLE_RECORD.id] = DEMO_VEHICLE_RECORD
                    }
                }
            } catch (e: Exception) {
                // If corrupted, reset with demo
                vehiclesMap.clear()
                // Clearing first drops any records added before the exception was thrown.
                vehiclesMap[DEMO_VEHICLE_RECORD.id] = DEMO_VEHICLE_RECORD
            }
            _garageState.value = vehiclesMap.values.toList()
            // default active: first vehicle or demo
            _activeVehicleState.value = vehiclesMap.values.firstOrNull() ?: DEMO_VEHICLE_RECORD
        }
    }

    private fun saveToDiskSync() {
        try {
            // For a storage file named garage.json the data goes to garage.json.tmp in the same
            // folder first, and only the completed temp file is moved over the real one.
            val tempFile = File(storageFile.parentFile, "${storageFile.name}.tmp")
            val serialized = VehicleRecordJsonCodec.serializeList(vehiclesMap.values.toList())
            tempFile.writeText(serialized)
            if (tempFile.exists()) {
                if (storageFile.exists()) {
                    storageFile.delete()
                }
                tempFile.renameTo(storageFile)
            }
        } catch (e: Exception) {
            // Disk write errors are ignored
        }
    }

    /**
     * Returns a copied list, so later changes to the map do not show in it.
     */
    override suspend fun getAllVehicles(): List<VehicleRecord> {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                vehiclesMap.values.toList()
            }
        }
    }

    override suspend fun getVehicleById(id: String): VehicleRecord? {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                vehiclesMap[id]
            }
        }
    }

    override suspend fun saveVehicle(record: VehicleRecord): VehicleRecord {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                // The caller's updatedAtMillis is replaced with the current time; the stamped copy is
                // stored and returned.
                val updated = record.copy(updatedAtMillis = System.currentTimeMillis())
                vehiclesMap[updated.id] = updated
                saveToDiskSync()
                _garageState.value = vehiclesMap.values.toList()
                
                // Also update active vehicle state if it matches
                if (_activeVehicleState.value.id == updated.id) {
                    _activeVehicleState.value = updated
                }
                updated
            }
        }
    }

    override suspend fun saveAll(records: List<VehicleRecord>): List<VehicleRecord> {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                // Unlike saveVehicle, records are stored as given with no updatedAtMillis stamp. The
                // active vehicle state follows a stored record with its id.
                records.forEach { record ->
                    vehiclesMap[record.id] = record
                }
                // If the active id was among the records, the flow takes the newly stored version.
                // For example, active X plus saveAll([X', Y]) makes X' active.
                vehiclesMap[_activeVehicleState.value.id]?.let { _activeVehicleState.value = it }
                saveToDiskSync()
                _garageState.value = vehiclesMap.values.toList()
                // Returns the input list, which is the same as what was stored.
                records
            }
        }
    }

    override suspend fun deleteVehicle(id: String): Boolean {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val item = vehiclesMap[id]
                // Unknown ids and demo records return false without touching the disk or the
                // flows.
                if (item != null && !item.isDemo) { // Keep Demo vehicle safe
                    vehiclesMap.remove(id)
                    saveToDiskSync()
                    _garageState.value = vehiclesMap.values.toList()
                    
                    // If we deleted the active one, switch to first available or demo
                    if (_activeVehicleState.value.id == id) {
                        // Picks the earliest remaining record, or the demo when none remain.
                        val fallback = vehiclesMap.values.firstOrNull() ?: DEMO_VEHICLE_RECORD
                        _activeVehicleState.value = fallback
                    }
                    true
                } else {
                    false
                }
            }
        }
    }

    /**
     * Only the flow changes. The active choice is not saved to disk, so after a reload the first
     * stored record becomes active again.
     */
    override suspend fun setActiveVehicle(id: String): VehicleRecord? {
        return withContext(Dispatchers.IO) {
            mutex.withLock {
                val item = vehiclesMap[id]
                if (item != null) {
                    _activeVehicleState.value = item
                    item
                } else null
            }
        }
    }
}
