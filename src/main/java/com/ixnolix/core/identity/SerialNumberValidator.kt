/*
 * Trims and upper-cases a raw serial number, then wraps it in a VehicleIdentifier that is valid
 * and complete only when it passes the length and character checks.
 */
package com.ixnolix.core.identity

object SerialNumberValidator {

    fun normalize(raw: String): String = raw.trim().uppercase()

    fun validate(
        raw: String,
        namespace: String? = null
    ): VehicleIdentifier {
        val normalized = normalize(raw)
        // For example, " ab-12 " normalizes to "AB-12" and passes, while blank input fails the
        // length check.
        val isValid = normalized.length in 2..40 && normalized.matches(Regex("^[A-Z0-9._/-]+$"))
        return VehicleIdentifier(
            type = IdentifierType.SERIAL_NUMBER,
            rawValue = raw,
            normalizedValue = normalized,
            namespaceOrCountry = namespace,
            validationStatus = if (isValid) IdentifierValidationStatus.VALID_FULL
                else IdentifierValidationStatus.INVALID_CHARACTERS,
            isComplete = isValid
        )
    }
}
