package com.ixnolix.core.identity

/**
 * Conflicto detectado entre dos o más fuentes de información.
 */
data class IdentityConflict(
    val fieldName: String,
    val firstEvidence: IdentityEvidence,
    val secondEvidence: IdentityEvidence,
    val notes: String = "Discrepancia entre fuentes detectada. Requiere revisión del usuario."
)
