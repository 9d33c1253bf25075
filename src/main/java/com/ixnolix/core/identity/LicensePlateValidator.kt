package com.ixnolix.core.identity

/**
 * Validates and normalizes physical license plate identifiers.
 */
object LicensePlateValidator {
    /**
     * Normalizes raw text into a clean, uppercase string without spaces or hyphens.
     */
    fun normalize(raw: String): String {
        // Whitespace and hyphen runs are removed entirely, so " ab-12 c " becomes AB12C.
        return raw.trim().uppercase().replace(Regex("[\\s-]+"), "")
    }

    /**
     * Validates the normalized license plate string.
     */
    fun validate(raw: String, countryOrJurisdiction: String? = null): VehicleIdentifier {
        val normalized = normalize(raw)
        // Length is checked after normalization, so separators do not count toward the 2 to 15
        // limit.
        val isValidLength = normalized.length in 2..15
        val isValidCharacters = normalized.matches(Regex("^[A-Z0-9]+$"))
        val validationStatus = when {
            // Both a bad length and bad characters are reported as INVALID_CHARACTERS.
            isValidLength && isValidCharacters -> IdentifierValidationStatus.VALID_FULL
            else -> IdentifierValidationStatus.INVALID_CHARACTERS
        }

        // rawValue keeps the input exactly as given; only normalizedValue is cleaned.
        return VehicleIdentifier(
            type = IdentifierType.LICENSE_PLATE,
            rawValue = raw,
            normalizedValue = normalized,
            namespaceOrCountry = countryOrJurisdiction,
            validationStatus = validationStatus,
            isComplete = isValidLength && isValidCharacters
        )
    }
}
