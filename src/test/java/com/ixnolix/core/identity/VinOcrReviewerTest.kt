/*
 * Tests VinOcrReviewer, which normalizes a scanned VIN, validates it and flags positions where a
 * misread character may be at fault, offering replacements. applyUserCorrection then swaps one
 * character by index.
 */
package com.ixnolix.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VinOcrReviewerTest {
    @Test
    fun flagsForbiddenLettersAndAcceptsUserCorrection() {
        val analysis = VinOcrReviewer.analyze(" 1hg-cm82633a 0o4352 ")
        assertEquals(" 1hg-cm82633a 0o4352 ", analysis.originalCandidate)
        assertEquals("1HGCM82633A0O4352", analysis.normalizedCandidate)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, analysis.validationStatus)
        assertFalse(analysis.isCompleteAfterCorrection)
        val flagged = analysis.ambiguousCharacters.single()
        // In the normalized text, index 12 holds the letter O, which VINs exclude, so 0 is
        // proposed.
        assertEquals(12, flagged.index)
        assertEquals(listOf('0'), flagged.alternativeCandidates)
        val corrected = VinOcrReviewer.applyUserCorrection(analysis.normalizedCandidate, flagged.index, '0')
        assertEquals(IdentifierValidationStatus.VALID_FULL, VinValidator.validate(corrected).validationStatus)
    }

    @Test
    fun lookalikeDigitsAreFlaggedOnlyForInvalidSeventeenCharacterText() {
        val invalid = VinOcrReviewer.analyze("1HGCM8263#A004352")
        // With a bad character present, digit 8 at index 5 and digit 5 at index 15 are offered as
        // the letters B and S; a valid VIN gets no flags.
        assertEquals(listOf(5 to 'B', 15 to 'S'), invalid.ambiguousCharacters.map { it.index to it.alternativeCandidates.single() })
        val valid = VinOcrReviewer.analyze("1HGCM82633A004352")
        assertTrue(valid.ambiguousCharacters.isEmpty())
        assertTrue(valid.isCompleteAfterCorrection)
        // Q maps to 0 or 9, and an index past the end leaves the text unchanged.
        assertEquals(listOf('0', '9'), VinOcrReviewer.analyze("Q").ambiguousCharacters.single().alternativeCandidates)
        assertEquals("ABC", VinOcrReviewer.applyUserCorrection("ABC", 3, 'X'))
    }
}
