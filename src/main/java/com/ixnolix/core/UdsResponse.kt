/*
 * Represents a UDS reply as either a positive result with a service identifier and data values, or
 * a negative result holding the rejected request's service identifier and a response code.
 */
package com.ixnolix.core

sealed interface UdsResponse {
    data class Positive(
        val serviceId: Int,
        val data: List<Int>,
    ) : UdsResponse

    data class Negative(
        val requestServiceId: Int,
        val code: Int,
    ) : UdsResponse {
        val isPending: Boolean get() = code == 0x78

        /**
         * Known codes map to fixed Spanish text, and any other code shows as two-digit uppercase
         * hex, so 0x7 yields "Respuesta negativa 0x07".
         */
        val description: String
            get() = when (code) {
                0x11 -> "Servicio no admitido"
                0x12 -> "Subfunción no admitida"
                0x13 -> "Longitud o formato incorrecto"
                0x21 -> "Servidor ocupado"
                0x22 -> "Condiciones incorrectas"
                0x31 -> "Solicitud fuera de rango"
                0x33 -> "Acceso de seguridad denegado"
                0x35 -> "Clave inválida"
                0x36 -> "Límite de intentos excedido"
                0x37 -> "Espera requerida no completada"
                0x78 -> "Respuesta pendiente"
                else -> "Respuesta negativa 0x${code.toString(16).uppercase().padStart(2, '0')}"
            }
    }
}
