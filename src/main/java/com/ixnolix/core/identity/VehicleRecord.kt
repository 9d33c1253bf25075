/*
 * Keeps one vehicle's identity data and derives from it a primary identifier, a per-field
 * certainty and a VehicleProfile. The class is immutable, so each derived value is recomputed from
 * the lists on every access.
 */
package com.ixnolix.core.identity

import com.ixnolix.core.VehicleProfile

/**
 * Registro canónico de un vehículo.
 * Contiene todos los identificadores, evidencias y especificaciones
 * del vehículo con su grado de certeza.
 */
data class VehicleRecord(
    val id: String,
    val displayName: String,
    val category: VehicleCategory = VehicleCategory.UNKNOWN,
    val specs: VehicleSpecs = VehicleSpecs(),
    val identifiers: List<VehicleIdentifier> = emptyList(),
    val evidences: List<IdentityEvidence> = emptyList(),
    val conflicts: List<IdentityConflict> = emptyList(),
    val ecuIdentities: List<EcuIdentity> = emptyList(),
    val status: ResolutionStatus = ResolutionStatus.MANUAL_RECORD,
    val isDemo: Boolean = false,
    val createdAtMillis: Long = System.currentTimeMillis(),
    val updatedAtMillis: Long = System.currentTimeMillis(),
    val notes: String? = null,
) {
    /**
     * Prefers a VIN, then a chassis number, then the first identifier of any type; null only when
     * the list is empty.
     */
    val primaryIdentifier: VehicleIdentifier?
        get() = identifiers.firstOrNull { it.type == IdentifierType.VIN }
            ?: identifiers.firstOrNull { it.type == IdentifierType.CHASSIS_NUMBER }
            ?: identifiers.firstOrNull()

    /**
     * Field names match ignoring case, and the highest certainty wins by enum ordinal; no matching
     * evidence gives UNKNOWN.
     */
    fun certaintyFor(fieldName: String): CertaintyLevel =
        evidences
            .filter { it.fieldName.equals(fieldName, ignoreCase = true) }
            .maxByOrNull { it.certainty.ordinal }
            ?.certainty ?: CertaintyLevel.UNKNOWN

    /** Proyecta esta ficha a un VehicleProfile. */
    fun toProfile(): VehicleProfile {
        val cylinders = specs.cylinderCount
        // A battery-electric powertrain wins even when cylinders are set; for example, 2.0 litres
        // and 4 cylinders gives "2.0 L · 4 cilindros".
        val engine = when {
            specs.powertrain == PowertrainType.BATTERY_ELECTRIC -> "Tracción eléctrica (BEV)"
            cylinders != null && specs.engineDisplacementLiters != null ->
                "${specs.engineDisplacementLiters} L · ${cylinders} cilindros"
            cylinders != null -> "${cylinders} cilindros"
            else -> specs.fuelType ?: "Motor no especificado"
        }
        // A blank display name falls back to make and model joined by a space, skipping nulls, and
        // then to "Vehículo".
        val makeModel = displayName.ifBlank {
            listOfNotNull(specs.make, specs.model).joinToString(" ").trim().ifBlank { "Vehículo" }
        }
        // With no cylinder count in the specs, demo records get 4 and all others get 6.
        return VehicleProfile(
            displayName = makeModel,
            engine = engine,
            cylinderCount = (cylinders ?: if (isDemo) 4 else 6),
            isDemo = isDemo,
        )
    }
}
