/*
 * Tests IdentityResolver and DuplicateResolver. resolve grades a VehicleRecord by its identifiers,
 * evidences and specs into Confirmed, Partial, Manual or Conflict, and stamps the matching status
 * onto the returned record. findPotentialDuplicates matches records by complete identifier and
 * lists spec differences, and DuplicateResolver merges incoming records into existing ones under a
 * chosen strategy. The record helper builds a complete, consistent record by default, so each test
 * changes one input.
 */
package com.ixnolix.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IdentityResolverTest {
    private val vin = VinValidator.validate("1HGCM82633A004352")

    /**
     * Evidence defaults to the vPIC origin with a fixed source and timestamp 1.
     */
    private fun evidence(field: String, value: String, origin: EvidenceOrigin = EvidenceOrigin.NHTSA_VPIC) =
        IdentityEvidence(field, value, origin, "API DecodeVinValues", 1L)

    private fun record(
        id: String = "r1",
        identifiers: List<VehicleIdentifier> = listOf(vin),
        evidences: List<IdentityEvidence> = listOf(evidence("make", "Honda")),
        specs: VehicleSpecs = VehicleSpecs(make = "Honda", model = "Accord", powertrain = PowertrainType.COMBUSTION),
        notes: String? = null,
    ) = VehicleRecord(id, "Accord", specs = specs, identifiers = identifiers, evidences = evidences, notes = notes)

    @Test
    fun confirmsCompleteConsistentRecord() {
        val result = IdentityResolver.resolve(record()) as ResolutionResult.Confirmed
        assertEquals(ResolutionStatus.CONFIRMED, result.vehicleRecord.status)
    }

    @Test
    fun missingDataPartialIdentifierOrNoEvidenceDowngrade() {
        // A blank model counts as missing, and with no powertrain given, both are listed by their
        // Spanish field names.
        val noPowertrain = IdentityResolver.resolve(record(specs = VehicleSpecs(make = "Honda", model = " "))) as ResolutionResult.Partial
        assertEquals(listOf("modelo", "propulsion"), noPowertrain.missingFields)
        assertEquals(ResolutionStatus.PARTIAL, noPowertrain.vehicleRecord.status)

        val partialVin = IdentityResolver.resolve(record(identifiers = listOf(VinValidator.validate("1HGCM8263")))) as ResolutionResult.Partial
        assertEquals(ResolutionStatus.PARTIAL, partialVin.vehicleRecord.status)

        // An identifier with a bad checksum leaves the record pending confirmation and reports
        // identificador_valido as missing.
        val badChecksum = vin.copy(validationStatus = IdentifierValidationStatus.INVALID_CHECKSUM)
        val pending = IdentityResolver.resolve(record(identifiers = listOf(badChecksum))) as ResolutionResult.Partial
        assertEquals(ResolutionStatus.PENDING_CONFIRMATION, pending.vehicleRecord.status)
        assertEquals(listOf("identificador_valido"), pending.missingFields)

        // No evidences, or no identifiers, gives a manual record.
        assertEquals(ResolutionStatus.MANUAL_RECORD, (IdentityResolver.resolve(record(evidences = emptyList())) as ResolutionResult.Manual).vehicleRecord.status)
        assertTrue(IdentityResolver.resolve(record(identifiers = emptyList())) is ResolutionResult.Manual)
    }

    @Test
    fun conflictingEvidenceOrEcuVinsMarkConflict() {
        // Field names compare without case and values compare after trimming and without case, so
        // only Acura disagrees and make is reported once.
        val evidences = listOf(evidence("make", "Honda"), evidence("Make", " honda ", EvidenceOrigin.MANUAL_ENTRY), evidence("make", "Acura"))
        val conflict = IdentityResolver.resolve(record(evidences = evidences)) as ResolutionResult.Conflict
        assertEquals(ResolutionStatus.IN_CONFLICT, conflict.vehicleRecord.status)
        assertEquals(listOf("make"), conflict.conflicts.map { it.fieldName })

        // Two ECUs report the same VIN in different case. Only the third differs, and it becomes
        // the conflict's second evidence.
        val ecus = listOf(
            EcuIdentity("PCM", "7E8", reportedVin = "1HGCM82633A004352"),
            EcuIdentity("TCM", "7E9", reportedVin = "1hgcm82633a004352"),
            EcuIdentity("ABS", "760", reportedVin = "1HGCM82633A009999"),
        )
        val ecuConflict = IdentityResolver.resolve(record().copy(ecuIdentities = ecus)) as ResolutionResult.Conflict
        assertEquals(listOf("reportedVin"), ecuConflict.conflicts.map { it.fieldName })
        assertEquals("1HGCM82633A009999", ecuConflict.conflicts.single().secondEvidence.observedValue)
    }

    @Test
    fun findsDuplicatesByCompleteIdentifierAndListsDifferences() {
        val existing = record(id = "old")
        // The candidate shares the existing VIN and is itself in the list but not matched. Its
        // missing model and UNKNOWN powertrain are not listed as differences; only the make is.
        val candidate = record(id = "new", specs = VehicleSpecs(make = "Acura", powertrain = PowertrainType.UNKNOWN))
        val match = IdentityResolver.findPotentialDuplicates(candidate, listOf(existing, candidate)).single()
        assertEquals("old", match.existingRecord.id)
        assertTrue(match.hasMinorDifferences)
        assertEquals(listOf("Marca distinta: Honda vs Acura"), match.differences)
        // A partial VIN is not a complete identifier, so it matches nothing.
        val partial = record(id = "new", identifiers = listOf(VinValidator.validate("1HGCM8263")))
        assertTrue(IdentityResolver.findPotentialDuplicates(partial, listOf(existing)).isEmpty())
    }

    @Test
    fun duplicateResolverAppliesStrategy() {
        // Incoming b shares a's VIN, c has its own VIN, and the last record reuses id "a" with no
        // identifiers.
        val existing = listOf(record(id = "a", notes = "nota A"))
        val incoming = listOf(
            record(id = "b", evidences = listOf(evidence("make", "Honda"), evidence("model", "Accord")), notes = "nota B"),
            record(id = "c", identifiers = listOf(VinValidator.validate("1M8GDM9AXKP042788"))),
            record(id = "a", identifiers = emptyList()),
        )
        // SKIP keeps the existing record first and drops both clashes, leaving a and c.
        assertEquals(listOf("a", "c"), DuplicateResolver.resolve(existing, incoming, DuplicateStrategy.SKIP).map { it.id })

        // PRESERVE_BOTH keeps all four records, giving b a fresh "imp_" id and an "(Importado)"
        // name suffix.
        val kept = DuplicateResolver.resolve(existing, incoming, DuplicateStrategy.PRESERVE_BOTH)
        assertEquals(4, kept.size)
        assertTrue(kept[1].id.startsWith("imp_"))
        assertEquals("Accord (Importado)", kept[1].displayName)

        // MERGE_EVIDENCES folds b into a: the make evidence appears once, model is added, and the
        // notes are joined with " · ".
        val merged = DuplicateResolver.resolve(existing, incoming, DuplicateStrategy.MERGE_EVIDENCES)
        assertEquals(listOf("a", "c"), merged.map { it.id })
        assertEquals(listOf("make", "model"), merged[0].evidences.map { it.fieldName })
        assertEquals("nota A · nota B", merged[0].notes)
    }
}
