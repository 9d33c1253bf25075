package com.ixnolix.core

/**
 * Decodes an adapter text reply to an actuator command into success or failure with a user-facing
 * message; the actuator argument is not read here.
 */
object ActuatorResponseDecoder {
    fun decode(raw: String, actuator: ActuatorDefinition): ActuatorExecutionResponse {
        // The prompt character is dropped and case folded so later substring checks match;
        // rawResponse keeps this form, spaces included.
        val normalized = raw.replace(">", "").trim().uppercase()
        val clean = normalized.filter { !it.isWhitespace() }
        
        // Adapter error words are checked before any hex parsing, so a reply holding both an error
        // word and "7F" reports the error text.
        if (clean.contains("NODATA") || clean.contains("CANERROR") || clean.contains("UNABLE") || clean.contains("ERROR")) {
            return ActuatorExecutionResponse(
                success = false,
                rawResponse = normalized,
                errorCode = null,
                message = "El módulo no respondió a la trama (NO DATA). Es posible que esta ECU no admita este comando por estándar universal."
            )
        }

        // Detectar NRC de la ECU (Negative Response Code = 0x7F): a reply line whose first byte is
        // 7F, so a 7F inside a positive reply's data is not taken for one.
        val negative = normalized.lines().map { line -> line.filter { !it.isWhitespace() } }.firstOrNull { it.startsWith("7F") }
        // Needs six hex characters from "7F": the echoed service occupies the next two and the NRC
        // the two after, e.g. "7F3133" gives NRC 0x33.
        if (negative != null && negative.length >= 6) {
            // "7F" (service id) + servicio_eco (2) + "NRC" (00-FF)
            val nrc = negative.substring(4, 6)
            // A non-hex pair yields null, which falls to the generic message and a null errorCode.
            val codeInt = nrc.toIntOrNull(16)
            
            val message = when (codeInt) {
                0x11 -> "Servicio no admitido por la ECU del vehículo (0x11)"
                0x12 -> "Subfunción no admitida por este módulo (0x12)"
                0x13 -> "Formato o longitud no reconocida (0x13)"
                0x22 -> "Condiciones del vehículo no cumplidas (0x22). Verifica que el motor esté apagado (KOEO) o en ralentí (KOER)."
                0x31 -> "Actuador fuera de rango o no equipado en este vehículo (0x31)"
                0x33 -> "Acceso de seguridad denegado (0x33). Requiere desbloqueo de seguridad OEM de fábrica."
                0x35 -> "Clave de seguridad inválida (0x35)"
                // 0x78 is still reported as a failure here; no waiting for a final reply happens.
                0x78 -> "Respuesta pendiente (0x78): ECU ejecutando la orden"
                else -> "Respuesta negativa del fabricante NRC 0x$nrc"
            }
            return ActuatorExecutionResponse(
                success = false,
                rawResponse = normalized,
                errorCode = codeInt,
                message = message
            )
        }
        
        // Respuesta positiva universal (Service + 0x40 o ACK estándar)
        if (clean.contains("6F") || clean.contains("71") || clean.contains("48") || clean.contains("OK")) {
            // Substring matching on the whole cleaned reply, so these pairs also match across byte
            // boundaries.
            return ActuatorExecutionResponse(
                success = true,
                rawResponse = normalized,
                errorCode = null,
                message = "Orden ejecutada con éxito. Actuador accionado por la ECU."
            )
        }

        // Si no hubo error pero tampoco un ACK claro, marcamos recibido pero con advertencia
        return ActuatorExecutionResponse(
            success = true,
            rawResponse = normalized,
            errorCode = null,
            message = "Comando transmitido. Respuesta de ECU: $normalized"
        )
    }
}
