package com.ixnolix.core.identity

/**
 * Pairs an existing record with the identifier that matched it; differences defaults to empty when
 * none are listed.
 */
data class DuplicateMatch(
    val existingRecord: VehicleRecord,
    val matchedIdentifier: VehicleIdentifier,
    val hasMinorDifferences: Boolean,
    val differences: List<String> = emptyList()
)
