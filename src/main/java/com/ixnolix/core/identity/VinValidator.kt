package com.ixnolix.core.identity

/**
 * Motor estricto de validación, normalización y cálculo dinámico del Dígito de Verificación (Check Digit) VIN.
 */
object VinValidator {
    /**
     * Caracteres prohibidos explícitamente en el ISO 3779 VIN estándar.
     */
    private val FORBIDDEN_VIN_CHARS = setOf('I', 'O', 'Q')

    /**
     * Expresión regular para VIN válido.
     */
    private val VIN_ALPHANUMERIC_REGEX = Regex("^[A-HJ-NPR-Z0-9]+$")

    /**
     * Pesos posicionales asignados según ISO 3779 para el cálculo del Check Digit.
     */
    private val POSITION_WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    /**
     * Tabla de transliteración alfanumérica a numérica según ISO 3779.
     */
    private val TRANSLITERATION_MAP = mapOf(
        'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'F' to 6, 'G' to 7, 'H' to 8,
        'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4, 'N' to 5, 'P' to 7, 'R' to 9,
        'S' to 2, 'T' to 3, 'U' to 4, 'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9
    )

    /**
     * Normaliza un VIN eliminando espacios en blanco y guiones y convirtiéndolo a mayúsculas.
     */
    fun normalize(raw: String): String {
        // Trim and uppercase run before the whitespace and hyphen removal, so "1hg cm-826" becomes
        // "1HGCM826"; inner spaces and hyphens are dropped, not rejected.
        return raw.trim()
            .uppercase()
            .replace(Regex("[\\s-]+"), "") // Elimina espacios y guiones
    }

    /**
     * Valida el VIN crudo y devuelve la identidad de vehículo correspondiente con su estado de validación.
     */
    fun validate(
        raw: String,
        policy: VinChecksumPolicy = VinChecksumPolicy.ISO_GLOBAL,
        countryOrNamespace: String? = null
    ): VehicleIdentifier {
        // A blank or whitespace-only input stops here as INVALID_LENGTH with an empty normalized
        // value, before any character check.
        val cleaned = raw.trim()
        if (cleaned.isEmpty()) {
            return VehicleIdentifier(
                type = IdentifierType.VIN,
                rawValue = raw,
                normalizedValue = "",
                namespaceOrCountry = countryOrNamespace,
                validationStatus = IdentifierValidationStatus.INVALID_LENGTH,
                isComplete = false
            )
        }

        // Normalizing can shrink the string, so "- -" passes the blank check above but normalizes
        // to "", which the regex then rejects as INVALID_CHARACTERS.
        val normalized = normalize(cleaned)

        // 1. Verificar caracteres prohibidos
        if (normalized.any { it in FORBIDDEN_VIN_CHARS } || !VIN_ALPHANUMERIC_REGEX.matches(normalized)) {
            // The regex character class already excludes I, O and Q, so the forbidden-set test and
            // the regex agree; either alone rejects them.
            return VehicleIdentifier(
                type = IdentifierType.VIN,
                rawValue = raw,
                normalizedValue = normalized,
                namespaceOrCountry = countryOrNamespace,
                validationStatus = IdentifierValidationStatus.INVALID_CHARACTERS,
                isComplete = false
            )
        }

        // 2. VIN Parcial (3 a 16 caracteres)
        if (normalized.length in 3..16) {
            // Lengths 1 and 2 fall through to INVALID_LENGTH, as do 18 and longer; only 3 to 16
            // count as a partial VIN, which is never unique.
            return VehicleIdentifier(
                type = IdentifierType.VIN,
                rawValue = raw,
                normalizedValue = normalized,
                namespaceOrCountry = countryOrNamespace,
                validationStatus = IdentifierValidationStatus.VALID_PARTIAL,
                isComplete = false
            )
        }

        // 3. Longitud estándar de 17 caracteres
        if (normalized.length != 17) {
            return VehicleIdentifier(
                type = IdentifierType.VIN,
                rawValue = raw,
                normalizedValue = normalized,
                namespaceOrCountry = countryOrNamespace,
                validationStatus = IdentifierValidationStatus.INVALID_LENGTH,
                isComplete = false
            )
        }

        // 4. Cálculo de checksum y verificación posición 9
        val calculatedDigit = calculateCheckDigit(normalized)
        // By this point the length is exactly 17 and every character is in the map or a digit, so
        // calculatedDigit is never null here.
        val actualDigit = normalized[8] // Posición 9 (índice 8)

        val isChecksumValid = calculatedDigit != null && calculatedDigit == actualDigit

        // Only STRICT_NORTH_AMERICA turns a checksum mismatch into a rejection; the other policies
        // still yield a unique identifier.
        val resolvedStatus = when (policy) {
            VinChecksumPolicy.STRICT_NORTH_AMERICA -> {
                // Verificación estricta de dígito de verificación 'X' o numérico dinámico obligatorio
                if (isChecksumValid) IdentifierValidationStatus.VALID_FULL else IdentifierValidationStatus.INVALID_CHECKSUM
            }
            VinChecksumPolicy.ISO_GLOBAL -> {
                if (isChecksumValid) IdentifierValidationStatus.VALID_FULL else IdentifierValidationStatus.VALID_WITHOUT_CHECKSUM
            }
            // RELAXED skips the checksum result entirely, so a VIN with a wrong position 9 still
            // becomes VALID_FULL and unique.
            VinChecksumPolicy.RELAXED -> {
                // En modo relajado siempre retornamos válido completo
                IdentifierValidationStatus.VALID_FULL
            }
        }

        return VehicleIdentifier(
            type = IdentifierType.VIN,
            rawValue = raw,
            normalizedValue = normalized,
            namespaceOrCountry = countryOrNamespace,
            validationStatus = resolvedStatus,
            isComplete = resolvedStatus in setOf(IdentifierValidationStatus.VALID_FULL, IdentifierValidationStatus.VALID_WITHOUT_CHECKSUM)
        )
    }

    /**
     * Calcula dinámicamente el dígito de verificación (posición 9) usando pesos ISO 3779 y transliteración.
     * Retorna '0'-'9' o 'X'.
     */
    fun calculateCheckDigit(vin17: String): Char? {
        // Returns null for any length other than 17 or any character without a transliteration
        // value, including I, O, Q and lowercase letters.
        if (vin17.length != 17) return null
        var sum = 0

        for (i in 0 until 17) {
            val char = vin17[i]
            val valChar = if (char in '0'..'9') {
                char.digitToInt()
            } else {
                // Callers must pass an uppercased VIN, since lookup is case-sensitive and a
                // lowercase letter returns null.
                TRANSLITERATION_MAP[char] ?: return null // Carácter inválido
            }
            // Position 9 carries weight 0, so the check digit itself never affects the sum it is
            // compared against.
            sum += valChar * POSITION_WEIGHTS[i]
        }

        // The sum is non-negative, so the remainder is 0 to 10; 10 maps to 'X', and 7 maps to '7'
        // through its character code.
        val remainder = sum % 11
        return if (remainder == 10) {
            'X'
        } else {
            (remainder + '0'.code).toChar()
        }
    }
}
