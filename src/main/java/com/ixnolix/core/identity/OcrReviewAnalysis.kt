package com.ixnolix.core.identity

/**
 * Result of reviewing an OCR'd VIN: the raw text, its normalized form, the characters that need
 * human confirmation (indexes point into normalizedCandidate) and the validation of that form.
 */
data class OcrReviewAnalysis(
    val originalCandidate: String,
    val normalizedCandidate: String,
    val ambiguousCharacters: List<AmbiguousCharacter>,
    val isCompleteAfterCorrection: Boolean,
    val validationStatus: IdentifierValidationStatus
)
