/*
 * Rebuilds diagnostic messages from ISO-TP CAN frames and from numbered adapter text lines.
 * feedCanFrame keeps one AssemblyBuffer per source address, with null sharing the "DEFAULT" key. A
 * first frame opens the buffer, and consecutive frames must arrive in sequence order to append to
 * it. The buffer is removed once totalLength bytes are collected or the sequence breaks.
 * feedElmNumberedLines keeps no state between calls and returns at most one payload, and reset
 * drops every partial buffer.
 */
package com.ixnolix.core

/**
 * maxPayloadBytes caps the declared first-frame length; the 12-bit length field itself cannot
 * exceed 4095.
 */
class IsoTpReassembler(private val maxPayloadBytes: Int = 4095) {

    private val activeBuffers = mutableMapOf<String, AssemblyBuffer>()

    /**
     * Returns Success(null) while a multi-frame message is still incomplete, Success(payload) once
     * one is complete, and Failure for malformed or out-of-order frames.
     */
    fun feedCanFrame(sourceAddress: String?, frameBytes: List<Int>): ParseResult<DiagnosticPayload?> {
        if (frameBytes.isEmpty()) {
            return ParseResult.Failure("Trama CAN vacía")
        }

        val key = sourceAddress ?: "DEFAULT"
        val firstByte = frameBytes[0]
        // PCI type: 0 = Single Frame, 1 = First Frame, 2 = Consecutive Frame
        val pciType = (firstByte shr 4) and 0xF

        return when (pciType) {
            0 -> {
                val singleFrameLength = firstByte and 0xF
                if (singleFrameLength !in 1..7) {
                    return ParseResult.Failure("Longitud Single Frame inválida: $singleFrameLength")
                }
                if (frameBytes.size < singleFrameLength + 1) {
                    return ParseResult.Failure("Trama Single Frame truncada")
                }
                val payloadBytes = frameBytes.subList(1, singleFrameLength + 1)
                // A single frame discards any half-built message under the same key.
                activeBuffers.remove(key)
                ParseResult.Success(DiagnosticPayload(payloadBytes, sourceAddress))
            }

            1 -> {
                if (frameBytes.size < 3) {
                    return ParseResult.Failure("Trama First Frame truncada")
                }
                // The length is 12 bits, taken from the low nibble of byte 0 and all of byte 1, so
                // 0x10 0x14 declares 20 bytes.
                val length = ((firstByte and 0xF) shl 8) or frameBytes[1]
                if (length < 8) {
                    return ParseResult.Failure("First Frame con longitud menor a 8: $length")
                }
                if (length > maxPayloadBytes) {
                    return ParseResult.Failure("Longitud ISO-TP excede el límite permitido: $length > $maxPayloadBytes")
                }

                val buffer = AssemblyBuffer(totalLength = length)
                buffer.bytes += frameBytes.drop(2)
                // This replaces any earlier incomplete buffer for the key, so a new first frame
                // restarts assembly.
                activeBuffers[key] = buffer

                // This is true only when the first frame alone already carries every declared
                // byte.
                if (buffer.bytes.size >= length) {
                    activeBuffers.remove(key)
                    val finalPayload = buffer.bytes.take(length)
                    ParseResult.Success(DiagnosticPayload(finalPayload, sourceAddress))
                } else {
                    ParseResult.Success(null)
                }
            }

            2 -> {
                val buffer = activeBuffers[key]
                    ?: return ParseResult.Failure("Trama consecutiva recibida sin First Frame para $key")

                val sequenceNumber = firstByte and 0xF
                // After a first frame the expected numbers run 1 to 15, then 0, 1 and so on.
                val expected = buffer.nextSequenceNumber
                if (sequenceNumber != expected) {
                    // A mismatch discards the buffer, so later consecutive frames fail until a new
                    // first frame arrives.
                    activeBuffers.remove(key)
                    return ParseResult.Failure("Secuencia ISO-TP rota en $key: esperada $expected, recibida $sequenceNumber")
                }

                // Sequence numbers wrap around after 15
                buffer.nextSequenceNumber = (buffer.nextSequenceNumber + 1) % 16
                buffer.bytes += frameBytes.drop(1)

                if (buffer.bytes.size >= buffer.totalLength) {
                    activeBuffers.remove(key)
                    // take trims padding. With 18 declared bytes, a first frame giving 6 and two
                    // consecutive frames giving 7 each collect 20, and 18 are kept.
                    val finalPayload = buffer.bytes.take(buffer.totalLength)
                    ParseResult.Success(DiagnosticPayload(finalPayload, sourceAddress))
                } else {
                    ParseResult.Success(null)
                }
            }

            else -> ParseResult.Failure("Tipo PCI ISO-TP no admitido: $pciType")
        }
    }

    /**
     * Parses adapter output with hex-numbered lines like "0: 49 02 01"; a repeated index keeps the
     * last line seen. The un-numbered line before them ("014") is the message's byte count: the
     * last frame's padding past it is dropped.
     */
    fun feedElmNumberedLines(lines: List<String>): ParseResult<List<DiagnosticPayload>> {
        val payloads = mutableListOf<DiagnosticPayload>()
        val numberedBlocks = mutableMapOf<Int, List<Int>>()
        var byteCount: Int? = null

        lines.forEach { rawLine ->
            val line = rawLine.trim().uppercase()
            if (line.isEmpty() || line.startsWith("SEARCHING") || line == "OK") {
                return@forEach
            }

            // If several bare three-digit lines appear, the last one wins.
            if (Regex("^[0-9A-F]{3}$").matches(line)) {
                byteCount = line.toInt(16)
                return@forEach
            }
            // Lines matching neither pattern, such as echoes or error text, are skipped.
            val match = Regex("^([0-9A-F]+):\\s*([0-9A-F ]+)$").find(line) ?: return@forEach
            val index = match.groupValues[1].toInt(16)
            val bytes = match.groupValues[2]
                .replace(" ", "")
                .chunked(2)
                .map { it.toInt(16) }

            numberedBlocks[index] = bytes
        }

        if (numberedBlocks.isEmpty()) {
            return ParseResult.Failure("No se encontraron líneas numeradas válidas")
        }

        // Concatenate consecutive blocks starting at index 0 until a gap is found
        val assemblyList = mutableListOf<Int>()
        // Blocks after a gap are dropped, so indices 0, 1 and 3 keep only 0 and 1.
        var currentIndex = 0
        while (numberedBlocks.containsKey(currentIndex)) {
            assemblyList += numberedBlocks.getValue(currentIndex)
            currentIndex++
        }

        // This is reached when numbered lines exist but none has index 0.
        if (assemblyList.isEmpty()) {
            return ParseResult.Failure("Ensamblaje numerado vacío")
        }

        // With a count of 014 (20) and three 7-byte lines, the 21 collected bytes are cut to 20. A
        // count larger than the data keeps everything.
        payloads.add(DiagnosticPayload(byteCount?.let { assemblyList.take(it) } ?: assemblyList, sourceAddress = null))
        return ParseResult.Success(payloads)
    }

    fun reset() {
        activeBuffers.clear()
    }

    /**
     * nextSequenceNumber starts at 1 because the first frame takes sequence slot 0.
     */
    private data class AssemblyBuffer(
        val totalLength: Int,
        val bytes: MutableList<Int> = mutableListOf(),
        var nextSequenceNumber: Int = 1,
    )
}
