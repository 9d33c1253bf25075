package com.ixnolix.core.identity

/** A candidate vehicle proposed by a provider. */
data class VehicleCandidate(
    val make: String,
    val model: String,
    val modelYear: Int? = null,
    val variant: String? = null,
    val powertrain: PowertrainType = PowertrainType.UNKNOWN,
    val engineDescription: String? = null,
    val market: String? = null,

    /** Fields that matched. */
    val matchingFields: List<String> = emptyList(),

    /** Fields that are still missing. */
    val missingFields: List<String> = emptyList(),

    val sourceProvider: String? = null
)
