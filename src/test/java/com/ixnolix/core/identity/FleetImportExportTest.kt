/*
 * Tests FleetCsvCodec and VehicleRecordJsonCodec. Records go out to CSV or JSON text and come back
 * through the importer, which fills gaps with defaults, classifies identifiers and sets a
 * resolution status, while short rows are counted and reported by line. The JSON side must rebuild
 * a whole record unchanged, tolerate unknown or missing values, and throw IllegalArgumentException
 * on text that is not valid JSON.
 */
package com.ixnolix.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FleetImportExportTest {
    /**
     * The display name holds quotes and a comma and the notes hold a CRLF break, so the CSV writer
     * must quote and escape them for the round trip to hold.
     */
    private val accord = VehicleRecord(
        id = "v1",
        displayName = "Accord \"azul\", 2003",
        category = VehicleCategory.PASSENGER_CAR,
        specs = VehicleSpecs(make = "Honda", model = "Accord", modelYear = 2003, powertrain = PowertrainType.HYBRID, cylinderCount = 4),
        identifiers = listOf(VinValidator.validate("1HGCM82633A004352")),
        notes = "Flota norte\r\nturno 2",
    )

    @Test
    fun csvRoundTripKeepsFieldsAndQuotedText() {
        val csv = FleetCsvCodec.exportToCsv(listOf(accord))
        // Columns run id, name, category, make, model, year, powertrain, identifier, cylinders,
        // notes. Inner quotes are doubled, and the quoted name keeps its comma.
        assertTrue(csv.lines()[1].startsWith("v1,\"Accord \"\"azul\"\", 2003\",PASSENGER_CAR,Honda,Accord,2003,HYBRID,1HGCM82633A004352,4,"))
        val result = FleetCsvCodec.importFromCsv(csv)
        assertEquals(0, result.errorCount)
        val imported = result.importedVehicles.single()
        assertEquals(accord.displayName, imported.displayName)
        assertEquals(accord.specs, imported.specs)
        assertEquals(accord.identifiers, imported.identifiers)
        assertEquals(accord.notes, imported.notes)
        // A re-imported row with a valid VIN comes back CONFIRMED, with make and model evidences
        // added by the importer.
        assertEquals(ResolutionStatus.CONFIRMED, imported.status)
        assertEquals(listOf("make", "model"), imported.evidences.map { it.fieldName })
    }

    @Test
    fun csvImportClassifiesIdentifiersAndReportsBadRows() {
        val csv = """
            ID,Nombre,Categoria,Marca,Modelo,Anio,Propulsion,VIN_Chasis,Cilindros,Notas
            ,Camión,camion,,,dos mil,warp,JZA80-1004956,,
            x,Corta,SUV
            t1,Remolque,TRAILER,,,,,AB1,
            t2,Sin id,TRAILER,,,,,,
            c1,Chasis,,,,,,AB--1234,,
        """.trimIndent()
        val result = FleetCsvCodec.importFromCsv(csv)
        // Only the three-column row fails, eight being required; the nine-column trailer row is
        // accepted.
        assertEquals(listOf("Línea 3: columnas insuficientes (3/8 requeridas)"), result.errorDetails)
        assertEquals(1, result.errorCount)
        val (truck, trailer, bare) = result.importedVehicles
        // An empty id gets a generated "imp_" id, an unknown category becomes PASSENGER_CAR, an
        // unknown powertrain becomes COMBUSTION, a non-numeric year becomes null, and
        // JZA80-1004956 is read as a chassis number.
        assertTrue(truck.id.startsWith("imp_"))
        assertEquals(VehicleCategory.PASSENGER_CAR, truck.category)
        assertEquals(PowertrainType.COMBUSTION, truck.specs.powertrain)
        assertNull(truck.specs.modelYear)
        assertEquals(IdentifierType.CHASSIS_NUMBER, truck.identifiers.single().type)
        // A short code like AB1 becomes a serial number without checksum, and a row with no
        // identifier stays a manual record.
        assertEquals(IdentifierType.SERIAL_NUMBER, trailer.identifiers.single().type)
        assertEquals(IdentifierValidationStatus.VALID_WITHOUT_CHECKSUM, trailer.identifiers.single().validationStatus)
        assertEquals(ResolutionStatus.MANUAL_RECORD, bare.status)
        // An identifier that fails validation does not confirm the record.
        assertEquals(ResolutionStatus.PENDING_CONFIRMATION, result.importedVehicles[3].status)
        // Blank input yields no records rather than an error.
        assertEquals(0, FleetCsvCodec.importFromCsv(" \n").importedVehicles.size)
    }

    @Test
    fun jsonRoundTripRestoresWholeRecord() {
        // The full copy fills nested specs and adds an evidence, an ECU identity and notes with
        // newline, tab, quote, backslash, a control character and non-ASCII text, all of which
        // must survive the round trip.
        val full = accord.copy(
            specs = accord.specs.copy(variant = "EX", engineDisplacementLiters = 2.4, fuelType = "Gasolina", marketRegion = "US", rawExtraFields = mapOf("Trim" to "EX-L")),
            evidences = listOf(IdentityEvidence("make", "HONDA", EvidenceOrigin.NHTSA_VPIC, "API", 1_700_000_000_000L, "vPIC", "ErrorCode: 0", CertaintyLevel.REPORTED_BY_PROVIDER)),
            ecuIdentities = listOf(EcuIdentity("PCM", "7E8", reportedVin = "1HGCM82633A004352")),
            status = ResolutionStatus.PARTIAL,
            notes = "línea 1\n\t\"cita\" \\ \u0001 / ñ",
        )
        val json = VehicleRecordJsonCodec.serializeList(listOf(full, DEMO_VEHICLE_RECORD))
        assertEquals(listOf(full, DEMO_VEHICLE_RECORD), VehicleRecordJsonCodec.deserializeList(json))
        // Whitespace before and after a single record is accepted.
        assertEquals(full, VehicleRecordJsonCodec.deserialize(" ${VehicleRecordJsonCodec.serialize(full)}\n"))
        // A JSON value prints as JSON text.
        assertEquals("[\"x\",null]", "${JsonValue.JsonArray(listOf(JsonValue.JsonString("x"), JsonValue.JsonNull))}")
    }

    @Test
    fun jsonImportFallsBackOnUnknownValuesAndRejectsMalformedText() {
        // Lenient input has no id, unknown enum names and a year in exponent form. It also has an
        // identifier and an evidence missing other fields, plus two non-object array items.
        val lenient = """[{"displayName":"X","category":"NOPE","specs":{"powertrain":"WARP","modelYear":2.9e3},
            "identifiers":[{"normalizedValue":"x"}],"evidences":[{"fieldName":"make"}]}, 3, null]"""
        val record = VehicleRecordJsonCodec.deserializeList(lenient).single()
        // A missing id becomes a generated "veh_" id and unknown names map to UNKNOWN. 2.9e3
        // becomes 2900, incomplete nested entries are dropped, and the non-object items are
        // skipped.
        assertTrue(record.id.startsWith("veh_"))
        assertEquals(VehicleCategory.UNKNOWN, record.category)
        assertEquals(PowertrainType.UNKNOWN, record.specs.powertrain)
        assertEquals(2900, record.specs.modelYear)
        assertTrue(record.identifiers.isEmpty() && record.evidences.isEmpty())
        // A top-level object is not a list, so it gives an empty result rather than an error.
        assertTrue(VehicleRecordJsonCodec.deserializeList("{}").isEmpty())
        // Each string breaks JSON in one way: a missing value, trailing text, an unclosed string,
        // a missing colon, a misspelled literal and an unknown escape.
        for (bad in listOf("[{\"id\": }]", "[] x", "[\"abierto]", "{\"a\" 1}", "[tru]", "[\"\\x\"]")) {
            try {
                VehicleRecordJsonCodec.deserializeList(bad)
                throw AssertionError("Se aceptó JSON inválido: $bad")
            } catch (expected: IllegalArgumentException) {
            }
        }
    }
}
