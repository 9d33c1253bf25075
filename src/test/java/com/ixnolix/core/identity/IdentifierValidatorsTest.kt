/*
 * Checks the identifier validators. Each one trims and uppercases the text, drops the separators
 * its format ignores, keeps the raw input, and reports a validation status that isComplete
 * follows. VIN checking adds length rules, excluded letters and a check digit whose handling
 * depends on a checksum policy.
 */
package com.ixnolix.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentifierValidatorsTest {
    private val vin = "1HGCM82633A004352"

    @Test
    fun validatesVinWithCheckDigit() {
        // Spaces and hyphens are removed and letters uppercased, giving the 17-character VIN,
        // while rawValue stays as typed.
        val id = VinValidator.validate(" 1hg-cm82633a 004352 ", countryOrNamespace = "US")
        assertEquals(IdentifierType.VIN, id.type)
        assertEquals(vin, id.normalizedValue)
        assertEquals(" 1hg-cm82633a 004352 ", id.rawValue)
        assertEquals("US", id.namespaceOrCountry)
        assertEquals(IdentifierValidationStatus.VALID_FULL, id.validationStatus)
        assertTrue(id.isComplete)
        // The check digit needs all 17 characters, with 'X' standing for a remainder of 10; 16
        // characters give null.
        assertEquals('X', VinValidator.calculateCheckDigit("1M8GDM9AXKP042788"))
        assertNull(VinValidator.calculateCheckDigit("1HGCM82633A00435"))
        // Masking keeps the first four and last four characters and stars the nine between.
        assertEquals("1HGC*********4352", id.masked())
    }

    @Test
    fun checksumPolicyDecidesWrongCheckDigit() {
        // Only the ninth character, the check digit, differs from the valid VIN.
        val wrong = "1HGCM82643A004352"
        // The default policy accepts a wrong check digit as VALID_WITHOUT_CHECKSUM,
        // STRICT_NORTH_AMERICA rejects it, and RELAXED treats it as VALID_FULL.
        val iso = VinValidator.validate(wrong)
        assertEquals(IdentifierValidationStatus.VALID_WITHOUT_CHECKSUM, iso.validationStatus)
        assertTrue(iso.isComplete)
        val strict = VinValidator.validate(wrong, VinChecksumPolicy.STRICT_NORTH_AMERICA)
        assertEquals(IdentifierValidationStatus.INVALID_CHECKSUM, strict.validationStatus)
        assertFalse(strict.isComplete)
        assertEquals(IdentifierValidationStatus.VALID_FULL, VinValidator.validate(wrong, VinChecksumPolicy.RELAXED).validationStatus)
    }

    @Test
    fun vinLengthAndCharacterRules() {
        // Nine characters are a partial VIN, 2 or 18 are the wrong length, and the letter O is
        // refused. Text made only of separators counts as bad characters, while an empty string
        // counts as bad length.
        val partial = VinValidator.validate("1HGCM8263")
        assertEquals(IdentifierValidationStatus.VALID_PARTIAL, partial.validationStatus)
        assertFalse(partial.isComplete)
        assertEquals(IdentifierValidationStatus.INVALID_LENGTH, VinValidator.validate("1H").validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_LENGTH, VinValidator.validate(vin + "1").validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, VinValidator.validate("1HGCM82633A00435O").validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, VinValidator.validate("- -").validationStatus)
    }

    @Test
    fun validatesChassisNumbers() {
        // Chassis numbers drop spaces but keep hyphens. Lengths of 2 or 31 fail, and doubled
        // hyphens or underscores are refused.
        val chassis = ChassisValidator.validate(" ab 12-c ", "JP")
        assertEquals("AB12-C", chassis.normalizedValue)
        assertEquals(" ab 12-c ", chassis.rawValue)
        assertEquals(IdentifierValidationStatus.VALID_FULL, chassis.validationStatus)
        assertTrue(chassis.isComplete)
        assertEquals(IdentifierValidationStatus.INVALID_LENGTH, ChassisValidator.validate("A-").validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_LENGTH, ChassisValidator.validate("A".repeat(31)).validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, ChassisValidator.validate("AB--12").validationStatus)
        assertFalse(ChassisValidator.validate("AB_12").isComplete)
    }

    @Test
    fun validatesPlatesAndSerialNumbers() {
        // Plates drop hyphens and spaces, and a single character or a '#' fails.
        val plate = LicensePlateValidator.validate(" ab-12 c ", "MX")
        assertEquals("AB12C", plate.normalizedValue)
        assertEquals(IdentifierValidationStatus.VALID_FULL, plate.validationStatus)
        assertTrue(plate.isComplete)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, LicensePlateValidator.validate("A").validationStatus)
        assertFalse(LicensePlateValidator.validate("AB#1").isComplete)

        // Serial numbers keep hyphen, slash and dot, but a single character or an inner space
        // fails.
        val serial = SerialNumberValidator.validate(" sn-01/a.b ")
        assertEquals("SN-01/A.B", serial.normalizedValue)
        assertEquals(IdentifierValidationStatus.VALID_FULL, serial.validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, SerialNumberValidator.validate("X").validationStatus)
        assertFalse(SerialNumberValidator.validate("A B").isComplete)
        // A blank entry is an invalid result, not an exception.
        assertEquals(IdentifierValidationStatus.INVALID_CHARACTERS, SerialNumberValidator.validate(" ").validationStatus)
        assertEquals(IdentifierValidationStatus.INVALID_LENGTH, VinValidator.validate("").validationStatus)
    }
}
