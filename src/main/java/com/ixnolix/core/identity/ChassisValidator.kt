package com.ixnolix.core.identity

object ChassisValidator {

    /**
     * Groups of uppercase letters or digits joined by single hyphens; leading, trailing or doubled
     * hyphens fail, as do lowercase letters unless normalized first.
     */
    private val CHASSIS_REGEX = Regex("^[A-Z0-9]+(-[A-Z0-9]+)*$")

    /**
     * Trims, converts to uppercase, and removes all whitespace.
     */
    fun normalize(raw: String): String {
        // Whitespace anywhere is removed, so " ab 12-c " becomes "AB12-C", length 6.
        return raw.trim().uppercase().replace(Regex("[\\s]+"), "")
    }

    /**
     * Valida número de chasis conservando el valor original.
     * Chequeos:
     * - longitud mínima 3, máxima 30
     * - caracteres alfanuméricos, con guiones solo entre grupos
     */
    fun validate(raw: String, countryOrNamespace: String? = null): VehicleIdentifier {
        // Trimming here is redundant with normalize, but rawValue below still keeps the
        // untrimmed raw input.
        val trimmed = raw.trim()
        val normalized = normalize(trimmed)
        val length = normalized.length

        return when {
            // Length is checked on the normalized form, so inner spaces don't count: "A B"
            // normalizes to "AB" (2) and fails.
            length !in 3..30 -> {
                VehicleIdentifier(
                    type = IdentifierType.CHASSIS_NUMBER,
                    rawValue = raw,
                    normalizedValue = normalized,
                    namespaceOrCountry = countryOrNamespace,
                    validationStatus = IdentifierValidationStatus.INVALID_LENGTH,
                    isComplete = false
                )
            }
            // Only reached when the length is 3..30; a value failing both checks reports
            // INVALID_LENGTH.
            !CHASSIS_REGEX.matches(normalized) -> {
                VehicleIdentifier(
                    type = IdentifierType.CHASSIS_NUMBER,
                    rawValue = raw,
                    normalizedValue = normalized,
                    namespaceOrCountry = countryOrNamespace,
                    validationStatus = IdentifierValidationStatus.INVALID_CHARACTERS,
                    isComplete = false
                )
            }
            else -> {
                // isComplete is true only on this branch.
                VehicleIdentifier(
                    type = IdentifierType.CHASSIS_NUMBER,
                    rawValue = raw,
                    normalizedValue = normalized,
                    namespaceOrCountry = countryOrNamespace,
                    validationStatus = IdentifierValidationStatus.VALID_FULL,
                    isComplete = true
                )
            }
        }
    }
}
