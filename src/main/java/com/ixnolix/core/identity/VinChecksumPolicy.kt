package com.ixnolix.core.identity

/**
 * Policy for how the VIN check digit (position 9) is enforced.
 */
enum class VinChecksumPolicy {
    STRICT_NORTH_AMERICA,

    ISO_GLOBAL,

    RELAXED,
}
