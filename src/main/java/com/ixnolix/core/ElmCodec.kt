/*
 * Turns one prompt-terminated adapter response into an ElmResponse. Each line is uppercased and
 * checked for a command echo, a notice or an adapter error word, then decoded as hex into a
 * DiagnosticPayload whose header length and frame handling follow the ElmLayout. The first bad
 * line ends parsing with a Failure; otherwise payloads and notices keep their line order.
 */
package com.ixnolix.core

import java.util.Locale

object ElmCodec {
    private val failures = setOf(
        "NO DATA", "STOPPED", "UNABLE TO CONNECT", "CAN ERROR", "BUS ERROR",
        "BUFFER FULL", "DATA ERROR", "FB ERROR", "LV RESET", "?",
    )

    fun parse(raw: String, command: String, layout: ElmLayout): ParseResult<ElmResponse> {
        val trimmed = raw.trim()
        // The size cap matches ElmPromptFramer's default, and the input must end with its only
        // '>', so two responses joined together are rejected.
        if (trimmed.length > 16384 || !trimmed.endsWith('>') ||
            trimmed.count { it == '>' } != 1
        ) {
            return ParseResult.Failure("Se requiere una respuesta completa terminada por un solo prompt")
        }
        val payloads = mutableListOf<DiagnosticPayload>()
        val notices = mutableListOf<String>()
        val expectedCommand = command.compact()
        trimmed.dropLast(1).split('\r', '\n').forEach { lineRaw ->
            var line = lineRaw.trim().uppercase(Locale.ROOT)
            // Echoed command lines are skipped by comparing both sides with spaces and tabs
            // removed, so "01 0D" matches an echo of "010D".
            if (line.isEmpty() || line.compact() == expectedCommand) return@forEach
            // "SEARCHING..." al inicio de la línea se registra como aviso
            // (no un error) y se continúa analizando el resto de la línea.
            if (line.startsWith("SEARCHING...")) {
                notices += "SEARCHING..."
                line = line.removePrefix("SEARCHING...").trim()
                if (line.isEmpty()) return@forEach
            }
            if (line in failures || line.startsWith("BUS INIT:") ||
                line.startsWith("<")
            ) {
                // The uppercased line itself becomes the failure message, and any lines after it
                // are not examined.
                return ParseResult.Failure(line)
            }
            if (line == "OK" || line.matches(Regex("ELM327 V[0-9.]+"))) {
                notices += line
                return@forEach
            }
            val hex = line.compact()
            val headerLength = when (layout) {
                ElmLayout.HEADERLESS_PAYLOAD -> 0
                ElmLayout.CAN11_SINGLE_FRAME -> 3
                ElmLayout.CAN29_SINGLE_FRAME -> 8
            }
            if (!hex.matches(Regex("[0-9A-F]+")) || hex.length <= headerLength) {
                return ParseResult.Failure("Formato ELM no admitido: $line")
            }
            val frameIdentifier = hex.take(headerLength).ifEmpty { null }
            if (frameIdentifier != null && frameIdentifier.toLong(16) >
                if (headerLength == 3) 0x7FF else 0x1FFFFFFF
            ) {
                return ParseResult.Failure("Identificador CAN fuera de rango")
            }
            if (hex.drop(headerLength).length % 2 != 0) return ParseResult.Failure("Respuesta hexadecimal truncada")
            val bytes = hex.drop(headerLength)
                .chunked(2).map { it.toInt(16) }
            val service: List<Int>
            if (layout != ElmLayout.HEADERLESS_PAYLOAD) {
                // bytes is never empty here, because the earlier checks leave an even, nonzero
                // count of hex digits after the header. Example for CAN11: "7E8 03 41 0D 32" gives
                // header 7E8 and bytes [03,41,0D,32]; the first byte, 3, is the length, so service
                // is [41,0D,32] and any padding after it is dropped.
                val pci = bytes.first()
                if (pci !in 1..7) {
                    return ParseResult.Failure("Solo se admiten tramas ISO-TP simples; se necesita reensamblaje explícito")
                }
                if (bytes.size < pci + 1 || bytes.size > 8) {
                    return ParseResult.Failure("Longitud ISO-TP inconsistente")
                }
                service = bytes.drop(1).take(pci)
            } else service = bytes
            payloads += DiagnosticPayload(service, frameIdentifier)
        }
        // A response that holds only notices, such as OK, still succeeds with no payloads.
        if (payloads.isEmpty() && notices.isEmpty()) return ParseResult.Failure("Respuesta vacía")
        return ParseResult.Success(ElmResponse(payloads.toList(), notices.toList()))
    }

    private fun String.compact(): String = filterNot { it == ' ' || it == '\t' }.uppercase(Locale.ROOT)
}
