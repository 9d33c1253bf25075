package com.ixnolix.core.identity

/**
 * Pairs an existing record with the identifier that matched it; the summary defaults to empty when
 * no differences are listed.
 */
data class DuplicateMatch(
    val existingRecord: VehicleRecord,
    val matchedIdentifier: VehicleIdentifier,
    val hasMinorDifferences: Boolean,
    val differences: List<String> = emptyList()
)
