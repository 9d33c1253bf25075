/*
 * Describes a vehicle, and its defaults give a four-cylinder demo sedan.
 */
package com.ixnolix.core

data class VehicleProfile(
    val displayName: String = "Sedán · vehículo demo",
    val engine: String = "1.6 L · 4 cilindros",
    val cylinderCount: Int = 4,
    val isDemo: Boolean = true,
)
