/*
 * Maps a trouble code string to a DiagnosticFault carrying a Spanish title, a fixed description
 * and status, and a severity. The input is trimmed and uppercased first, so padded or lowercase
 * codes match the same entries and are returned in that form. Known codes get their own title, and
 * other codes fall back to a generic title chosen by prefix. Any string, even one that is not a
 * valid code, still produces a fault.
 */
package com.ixnolix.core

object ObdFaultDatabase {

    fun describe(code: String): DiagnosticFault {
        // For example, " p0301 " becomes P0301, which is also the code stored in the result.
        val normalized = code.trim().uppercase()
        // Exact matches are tried before prefixes, so P0420 gets its own title while P0440 falls
        // into the P04 group.
        val title = when (normalized) {
            "P0100" -> "Fallo en circuito de flujo masa de aire (MAF)"
            "P0113" -> "Circuito de temperatura aire admisión - Entrada alta"
            "P0118" -> "Circuito de temperatura refrigerante - Entrada alta"
            "P0128" -> "Termostato refrigerante - Temperatura por debajo del rango"
            "P0130" -> "Fallo en circuito del sensor de oxígeno (Banco 1, Sensor 1)"
            "P0133" -> "Respuesta lenta del sensor de oxígeno (Banco 1, Sensor 1)"
            "P0171" -> "Mezcla demasiado pobre (Banco 1)"
            "P0172" -> "Mezcla demasiado rica (Banco 1)"
            "P0300" -> "Fallo aleatorio o múltiple de encendido / combustión"
            "P0301" -> "Fallo de combustión en cilindro 1"
            "P0302" -> "Fallo de combustión en cilindro 2"
            "P0303" -> "Fallo de combustión en cilindro 3"
            "P0304" -> "Fallo de combustión en cilindro 4"
            "P0420" -> "Eficiencia del catalizador por debajo del umbral (Banco 1)"
            "P0442" -> "Fuga pequeña detectada en sistema de emisiones evaporativas (EVAP)"
            "P0500" -> "Fallo en el sensor de velocidad del vehículo (VSS)"
            "P0505" -> "Fallo en el sistema de control de ralentí (IAC)"
            "U0100" -> "Pérdida de comunicación con el módulo de control del motor (ECM)"
            "U1016" -> "Pérdida de comunicación con el módulo PCM/ECM"
            // Generic description based on code structure
            else -> when {
                // None of these prefixes overlap, so each code reaches at most one branch;
                // prefixes such as P02 or P06 fall through to the final default.
                normalized.startsWith("P03") -> "Fallo en el sistema de encendido o combustión"
                normalized.startsWith("P01") -> "Fallo en medición de combustible o aire"
                normalized.startsWith("P04") -> "Fallo en sistema de control de emisiones"
                normalized.startsWith("P05") -> "Fallo en velocidad de vehículo o control de ralentí"
                normalized.startsWith("P07") -> "Fallo en control de transmisión"
                normalized.startsWith("U") -> "Fallo de comunicación en red de datos (CAN/Bus)"
                normalized.startsWith("C") -> "Fallo en chasis / frenos / ABS / dirección"
                normalized.startsWith("B") -> "Fallo en carrocería / confort / airbags"
                else -> "Código de diagnóstico estándar SAE OBD-II"
            }
        }
        return DiagnosticFault(
            code = normalized,
            title = title,
            description = "Lectura real reportada por la ECU vía OBD-II Mode 03. Requiere revisión técnica.",
            severity = if (normalized.startsWith("P03") || normalized.startsWith("P017") || normalized.startsWith("P0118")) {
                FaultSeverity.WARNING
            } else {
                FaultSeverity.INFO
            },
            status = "Almacenado · ECU real",
        )
    }
}
