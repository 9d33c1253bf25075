/*
 * Kinds of certainty for an identity value, from read off the vehicle to unknown, each with a
 * Spanish label.
 */
package com.ixnolix.core.identity

enum class CertaintyLevel(val label: String) {
    READ_FROM_VEHICLE("Leído directamente del vehículo"),
    REPORTED_BY_PROVIDER("Informado por proveedor de datos"),
    CONFIRMED_BY_USER("Confirmado por el usuario"),
    INFERRED("Inferido por reglas documentadas"),
    UNKNOWN("Desconocido / Sin evidencia")
}
