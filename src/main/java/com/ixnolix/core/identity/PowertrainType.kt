package com.ixnolix.core.identity

/**
 * Propulsion of a vehicle; UNKNOWN when no source reported it.
 */
enum class PowertrainType {
    COMBUSTION,
    HYBRID,
    PLUG_IN_HYBRID,
    BATTERY_ELECTRIC,
    FUEL_CELL,
    UNKNOWN
}
