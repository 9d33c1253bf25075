package com.ixnolix.core.identity

/** Resultado de la validación de formato y dígito verificador del identificador ingresado. */
enum class IdentifierValidationStatus(val label: String) {
    /**
     * Labels are user-facing Spanish text; the importer assigns VALID_WITHOUT_CHECKSUM to
     * unclassified serial numbers.
     */
    VALID_FULL("Válido completo"),
    VALID_PARTIAL("Válido parcial"),
    VALID_WITHOUT_CHECKSUM("Formato válido (sin regla de dígito verificador)"),
    INVALID_CHECKSUM("Dígito verificador incorrecto"),
    INVALID_CHARACTERS("Contiene caracteres no permitidos"),
    INVALID_LENGTH("Longitud fuera de rango"),
    UNVALIDATED("Sin validar")
}
