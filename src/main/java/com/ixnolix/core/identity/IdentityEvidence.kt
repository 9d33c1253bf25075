package com.ixnolix.core.identity

/**
 * Evidencia individual que soporta o justifica el valor de un campo de identidad del vehículo.
 */
data class IdentityEvidence(
    val fieldName: String,          // Nombre del atributo evidenciado (ej. "reportedVin")
    val observedValue: String,      // Valor tal y como fue observado o normalizado
    val origin: EvidenceOrigin,     // Origen técnico de la evidencia
    val method: String,             // Método técnico de la lectura (ej. "UDS / OBD Mode 09")
    val timestampMillis: Long,      // Instante de adquisición
    val providerVersion: String? = null, // Versión del proveedor o firmware
    val sourceReference: String? = null, // Referencia adicional (ej. módulo ECU de origen)
    val certainty: CertaintyLevel = CertaintyLevel.UNKNOWN
)
