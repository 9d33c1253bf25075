/*
 * Enumerates the outcomes a vehicle identity resolution can reach, each paired with a fixed
 * Spanish display label.
 */
package com.ixnolix.core.identity

/** Resolution lifecycle states. */
enum class ResolutionStatus(val label: String) {
    CONFIRMED("Identificación confirmada"),
    PARTIAL("Identificación parcial"),
    IN_CONFLICT("Conflicto de evidencias"),
    PENDING_CONFIRMATION("Pendiente de confirmación"),
    MANUAL_RECORD("Registro manual")
}
