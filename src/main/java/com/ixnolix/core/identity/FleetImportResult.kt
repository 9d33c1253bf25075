/*
 * Holds the records an import rebuilt plus one message per rejected row.
 */
package com.ixnolix.core.identity

data class FleetImportResult(
    val importedVehicles: List<VehicleRecord>,
    val errorCount: Int,
    val errorDetails: List<String>
)
