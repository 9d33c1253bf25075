/*
 * Kinds of vehicle identifier, each carrying a human-readable Spanish label.
 */
package com.ixnolix.core.identity

/** Tipo de identificador de vehículo. */
enum class IdentifierType(val label: String) {
    VIN("Número de Identificación Vehicular (VIN)"),
    CHASSIS_NUMBER("Número de bastidor / Chasis"),
    SERIAL_NUMBER("Número de serie / Placa de fabricante"),
    LICENSE_PLATE("Placa de matrícula")
}
