/*
 * Models the final vehicle identity outcome as a closed set of variants; each carries a
 * VehicleRecord and a default reason, while Partial and Conflict add the missing fields,
 * candidates or conflicts behind the outcome.
 */
package com.ixnolix.core.identity

/**
 * Resultado final normalizado de identidad del vehículo.
 * Inmutable.
 */
sealed interface ResolutionResult {
    data class Confirmed(
        val vehicleRecord: VehicleRecord,
        val reason: String = "Identidad confirmada con evidencias coherentes."
    ) : ResolutionResult

    /**
     * candidates defaults to empty, so missing fields can be reported without alternative
     * vehicles.
     */
    data class Partial(
        val vehicleRecord: VehicleRecord,
        val missingFields: List<String>,
        val candidates: List<VehicleCandidate> = emptyList(),
        val reason: String = "Identificación parcial. Se requieren datos adicionales."
    ) : ResolutionResult

    data class Conflict(
        val vehicleRecord: VehicleRecord,
        val conflicts: List<IdentityConflict>,
        val reason: String = "Se detectaron discrepancias entre fuentes o módulos."
    ) : ResolutionResult

    /**
     * Same fields as Confirmed; only the variant type separates manual entry from confirmation.
     */
    data class Manual(
        val vehicleRecord: VehicleRecord,
        val reason: String = "Registro manual o sin coincidencias automáticas."
    ) : ResolutionResult
}
