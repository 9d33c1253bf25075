/*
 * Turns raw OCR text of a VIN into a review report for human confirmation. `analyze` normalizes
 * the text, flags each forbidden letter I, O or Q with digit alternatives, and runs
 * `VinValidator.validate` on the result. Only when a 17-character candidate fails completion and
 * no forbidden letter was found does it also flag 5/S and 8/B. `applyUserCorrection` then swaps
 * single characters, using indices from the normalized candidate.
 */
package com.ixnolix.core.identity

/**
 * Análisis de ambigüedades ópticas del OCR en VINs escaneados, para revisión humana.
 */
object VinOcrReviewer {

    private val CONFUSABLE_MAP = mapOf(
        'O' to listOf('0'),
        'I' to listOf('1'),
        'Q' to listOf('0', '9'),
        '0' to listOf('O', 'Q', 'D'),
        '1' to listOf('I', 'L'),
        '8' to listOf('B'),
        'B' to listOf('8'),
        '5' to listOf('S'),
        'S' to listOf('5'),
        '2' to listOf('Z'),
        'Z' to listOf('2')
    )

    /**
     * Analiza el texto crudo proveniente de un OCR y retorna un reporte de ambigüedades.
     */
    fun analyze(rawOcrText: String): OcrReviewAnalysis {
        // Uppercasing first lets lowercase OCR output match the uppercase cases below, so "o" is
        // flagged like "O".
        val cleaned = rawOcrText.trim().uppercase()
        // Removes runs of whitespace and hyphens, so "1hg-cm 82" becomes "1HGCM82". Every reported
        // index refers to this normalized string, not to the raw text.
        val normalized = cleaned.replace(Regex("[\\s-]+"), "")

        // Entries are added in ascending index order within each pass.
        val ambiguities = mutableListOf<AmbiguousCharacter>()

        // 1. Detección de ambigüedades ópticas de letras prohibidas (I, O, Q)
        normalized.forEachIndexed { index, char ->
            when (char) {
                'I' -> ambiguities.add(
                    AmbiguousCharacter(
                        index = index,
                        character = 'I',
                        alternativeCandidates = listOf('1'),
                        reason = "La letra 'I' está prohibida en el estándar VIN. Puede ser el dígito '1'. Requiere confirmación."
                    )
                )
                'O' -> ambiguities.add(
                    AmbiguousCharacter(
                        index = index,
                        character = 'O',
                        alternativeCandidates = listOf('0'),
                        reason = "La letra 'O' está prohibida en el estándar VIN. Puede ser el dígito '0'. Requiere confirmación."
                    )
                )
                'Q' -> ambiguities.add(
                    AmbiguousCharacter(
                        index = index,
                        character = 'Q',
                        alternativeCandidates = listOf('0', '9'),
                        reason = "La letra 'Q' está prohibida en el estándar VIN. Puede ser '0' o '9'. Requiere confirmación."
                    )
                )
            }
        }

        // 2. Análisis pasivo de validación completa / posibles errores ópticos (5 vs S, 8 vs B)
        val state = VinValidator.validate(normalized)
        // The second pass never runs when the first found anything, so 5/S and 8/B flags never
        // appear alongside I/O/Q flags. When it runs, every 5, S, 8 and B is flagged, not only the
        // one that broke validation.
        if (normalized.length == 17 && !state.isComplete && ambiguities.isEmpty()) {
            normalized.forEachIndexed { index, char ->
                when (char) {
                    '5', 'S' -> ambiguities.add(
                        AmbiguousCharacter(
                            index = index,
                            character = char,
                            alternativeCandidates = listOf(if (char == '5') 'S' else '5'),
                            reason = "Validación incompleta. Posible confusión óptica '5' / 'S'."
                        )
                    )
                    '8', 'B' -> ambiguities.add(
                        AmbiguousCharacter(
                            index = index,
                            character = char,
                            alternativeCandidates = listOf(if (char == '8') 'B' else '8'),
                            reason = "Validación incompleta. Posible confusión óptica '8' / 'B'."
                        )
                    )
                }
            }
        }

        // `originalCandidate` keeps the untrimmed raw input. Completion and status come from
        // validating the normalized text as is, without trying any alternative candidate.
        return OcrReviewAnalysis(
            originalCandidate = rawOcrText,
            normalizedCandidate = normalized,
            ambiguousCharacters = ambiguities,
            isCompleteAfterCorrection = state.isComplete,
            validationStatus = state.validationStatus
        )
    }

    /**
     * Inyecta manualmente una corrección del usuario en la posición especificada.
     */
    fun applyUserCorrection(candidate: String, index: Int, newChar: Char): String {
        // An out-of-range index, such as 17 on a 17-character string, returns the input unchanged
        // instead of throwing.
        if (index < 0 || index >= candidate.length) return candidate
        // The string is copied into an array because strings are immutable. `newChar` is stored
        // without any check.
        val chars = candidate.toCharArray()
        chars[index] = newChar
        return String(chars)
    }
}
