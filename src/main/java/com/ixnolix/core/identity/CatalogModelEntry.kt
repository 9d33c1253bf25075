/*
 * Catalog row for one model: production years, powertrain, optional engine size, category.
 */
package com.ixnolix.core.identity

data class CatalogModelEntry(
    val model: String,
    val yearStart: Int,
    val yearEnd: Int,
    val powertrain: PowertrainType,
    val cylinderCount: Int?,
    val displacementLiters: Double?,
    val category: VehicleCategory
)
