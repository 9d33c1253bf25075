package com.ixnolix.core.identity

/** A declared vehicle identifier, raw and normalized. */
data class VehicleIdentifier(
    val type: IdentifierType,

    /** Raw value as entered. */
    val rawValue: String,

    /** Normalized version for comparisons. */
    val normalizedValue: String,

    /** Namespace or country when relevant. */
    val namespaceOrCountry: String? = null,

    /** Validation status of the identifier. */
    val validationStatus: IdentifierValidationStatus = IdentifierValidationStatus.UNVALIDATED,

    val isComplete: Boolean = false
) {
    init {
        // Only the raw value is checked; a complete identifier cannot be blank, while a validator
        // may still report a blank entry as an invalid, incomplete one.
        require(rawValue.isNotBlank() || !isComplete) { "El valor del identificador no puede estar en blanco" }
    }

    /** Masked version for display, keeping only the edges visible. */
    fun masked(): String {
        val v = normalizedValue
        return when {
            // Four characters or fewer are shown unmasked. For a 10-character value, 2 stay
            // visible at each end with 6 asterisks between; for 12 characters, 4 stay at each end
            // with 4 asterisks.
            v.length <= 4 -> v
            v.length <= 10 -> v.take(2) + "*".repeat(v.length - 4) + v.takeLast(2)
            else -> v.take(4) + "*".repeat(v.length - 8) + v.takeLast(4)
        }
    }
}
