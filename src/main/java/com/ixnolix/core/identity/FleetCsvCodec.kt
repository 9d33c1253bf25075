/*
 * Converts vehicle records to and from comma-separated text with a fixed ten-column header. Export
 * writes one escaped line per record. Import first splits the text into rows with splitCsvRows, so
 * quoted line breaks survive, and then splits each row into fields with parseCsvLine. It rebuilds
 * a VehicleRecord from the fields and routes the identifier by its length to the VIN or chassis
 * validator. A failing row is reported and skipped rather than stopping the import.
 */
package com.ixnolix.core.identity

object FleetCsvCodec {
    /**
     * This column order must match both the order exportToCsv writes and the indexes 0 to 9 that
     * importFromCsv reads; displacement and fuel type have no column, so they are lost on a round
     * trip.
     */
    private const val HEADER = "ID,Nombre,Categoria,Marca,Modelo,Anio,Propulsion,VIN_Chasis,Cilindros,Notas"

    /**
     * Exporta el inventario de vehículos a una cadena de texto en formato CSV.
     */
    fun exportToCsv(vehicles: List<VehicleRecord>): String {
        // Null optional values are written as empty fields, which import reads back as null
        // through takeIf or toIntOrNull.
        return buildString {
            appendLine(HEADER)
            for (v in vehicles) {
                val id = escape(v.id)
                val name = escape(v.displayName)
                val cat = escape(v.category.name)
                val make = escape(v.specs.make ?: "")
                val model = escape(v.specs.model ?: "")
                val year = escape(v.specs.modelYear?.toString() ?: "")
                val power = escape(v.specs.powertrain.name)
                // Only the primary identifier is written, in normalized form; any other
                // identifiers are dropped.
                val vin = escape(v.primaryIdentifier?.normalizedValue ?: "")
                val cyls = escape(v.specs.cylinderCount?.toString() ?: "")
                val notes = escape(v.notes ?: "")

                appendLine("$id,$name,$cat,$make,$model,$year,$power,$vin,$cyls,$notes")
            }
        }
    }

    /**
     * Importa vehículos desde una cadena de texto CSV.
     */
    fun importFromCsv(csvText: String): FleetImportResult {
        // Rows are trimmed and blank ones dropped; a line break inside a quoted field stays in its
        // row.
        val lines = splitCsvRows(csvText).map { it.trim() }.filter { it.isNotEmpty() }
        // Blank text gives an empty result with no errors, and a header-only file reaches the same
        // result through the loop.
        if (lines.isEmpty()) {
            return FleetImportResult(
                importedVehicles = emptyList(),
                errorCount = 0,
                errorDetails = emptyList()
            )
        }

        val importedList = mutableListOf<VehicleRecord>()
        val errorDetails = mutableListOf<String>()

        // Omitir la primera línea (cabecera)
        val dataLines = lines.drop(1)

        // Error messages use index + 2 because the header is row 1 and index starts at 0; rows are
        // counted after blank rows are dropped, so the number can differ from an editor's line
        // number.
        dataLines.forEachIndexed { index, line ->
            try {
                val columns = parseCsvLine(line)
                // Columns 0 to 7, through the identifier, are required; missing cylinders and
                // notes become null through getOrNull.
                if (columns.size < 8) {
                    errorDetails.add("Línea ${index + 2}: columnas insuficientes (${columns.size}/8 requeridas)")
                    return@forEachIndexed
                }

                // A blank id is generated from the current time and the row index, as
                // imp_<millis>_3; a blank name falls back the same way.
                val id = columns.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "imp_${System.currentTimeMillis()}_$index"
                val name = columns.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "Vehículo importado #${index + 2}"
                
                val catStr = columns.getOrNull(2)?.trim() ?: ""
                // Enum names match ignoring case, so passenger_car reads as PASSENGER_CAR; unknown
                // text silently falls back to PASSENGER_CAR here and to COMBUSTION for the
                // powertrain.
                val category = VehicleCategory.entries.find { it.name.equals(catStr, ignoreCase = true) } ?: VehicleCategory.PASSENGER_CAR

                val make = columns.getOrNull(3)?.trim()?.takeIf { it.isNotBlank() }
                val model = columns.getOrNull(4)?.trim()?.takeIf { it.isNotBlank() }
                
                val yearStr = columns.getOrNull(5)?.trim()
                // A non-numeric year such as 2024a becomes null instead of failing the row.
                val modelYear = yearStr?.toIntOrNull()

                val powerStr = columns.getOrNull(6)?.trim() ?: ""
                val powertrain = PowertrainType.entries.find { it.name.equals(powerStr, ignoreCase = true) } ?: PowertrainType.COMBUSTION

                val vinStr = columns.getOrNull(7)?.trim() ?: ""
                val cylindersStr = columns.getOrNull(8)?.trim()
                val cylinders = cylindersStr?.toIntOrNull()

                val notes = columns.getOrNull(9)?.trim()?.takeIf { it.isNotBlank() }

                // Procesar identificador si se proveyó
                val identifiers = mutableListOf<VehicleIdentifier>()
                // Example: ab 12-34 becomes AB12-34, with six counted characters, so it goes to
                // the chassis check.
                if (vinStr.isNotBlank()) {
                    // Normalizar VIN / Serial
                    val clean = vinStr.uppercase().filter { it.isLetterOrDigit() || it == '-' }
                    // Dashes do not count toward the length, so "1HG-CM82633A004352" goes here and
                    // a 16-character chassis number with a dash goes to the chassis check.
                    val length = clean.count { it != '-' }
                    // Seventeen characters without I, O or Q is treated as a VIN.
                    if (length == 17 && !clean.any { it in "IOQ" }) {
                        // Parece VIN
                        identifiers.add(VinValidator.validate(clean))
                    } else if (length in 5..16) {
                        // Parece Chasis
                        identifiers.add(ChassisValidator.validate(clean))
                    } else {
                        // This branch takes fewer than 5 characters, more than 17, or 17 that
                        // include I, O or Q; it is marked complete, so the record ends up
                        // CONFIRMED.
                        identifiers.add(
                            VehicleIdentifier(
                                type = IdentifierType.SERIAL_NUMBER,
                                rawValue = vinStr,
                                normalizedValue = clean,
                                validationStatus = IdentifierValidationStatus.VALID_WITHOUT_CHECKSUM,
                                isComplete = true
                            )
                        )
                    }
                }

                // Crear evidencia
                val evidence = mutableListOf<IdentityEvidence>()
                // Evidence is recorded only for make and model, each with its own timestamp.
                if (make != null) {
                    evidence.add(
                        IdentityEvidence(
                            fieldName = "make",
                            observedValue = make,
                            origin = EvidenceOrigin.MANUAL_ENTRY,
                            method = "Importación CSV de flota",
                            timestampMillis = System.currentTimeMillis(),
                            certainty = CertaintyLevel.REPORTED_BY_PROVIDER
                        )
                    )
                }
                if (model != null) {
                    evidence.add(
                        IdentityEvidence(
                            fieldName = "model",
                            observedValue = model,
                            origin = EvidenceOrigin.MANUAL_ENTRY,
                            method = "Importación CSV de flota",
                            timestampMillis = System.currentTimeMillis(),
                            certainty = CertaintyLevel.REPORTED_BY_PROVIDER
                        )
                    )
                }

                val specs = VehicleSpecs(
                    make = make,
                    model = model,
                    modelYear = modelYear,
                    powertrain = powertrain,
                    cylinderCount = cylinders
                )

                val record = VehicleRecord(
                    id = id,
                    displayName = name,
                    category = category,
                    specs = specs,
                    identifiers = identifiers,
                    evidences = evidence,
                    // An identifier that fails its validation leaves the record pending confirmation.
                    status = when {
                        // At most one identifier is added, so past the empty case the status
                        // follows that identifier's isComplete flag.
                        identifiers.isEmpty() -> ResolutionStatus.MANUAL_RECORD
                        identifiers.all { it.isComplete } -> ResolutionStatus.CONFIRMED
                        else -> ResolutionStatus.PENDING_CONFIRMATION
                    },
                    isDemo = false,
                    notes = notes
                )
                importedList.add(record)

            } catch (e: Exception) {
                // Any exception skips only this row, keeping its message; later rows are still
                // read.
                errorDetails.add("Línea ${index + 2}: error al interpretar registro (${e.message})")
            }
        }

        return FleetImportResult(
            importedVehicles = importedList,
            errorCount = errorDetails.size,
            errorDetails = errorDetails
        )
    }

    /**
     * Quotes are doubled inside a wrapped field, so a"b is written as "a""b", which parseCsvLine
     * reads back as a"b.
     */
    private fun escape(field: String): String {
        // Only fields with a comma, quote, newline or carriage return are wrapped.
        return if (field.contains(",") || field.contains("\"") || field.contains("\n") || field.contains("\r")) {
            "\"${field.replace("\"", "\"\"")}\""
        } else {
            field
        }
    }

    /** Splits the text into rows at line breaks outside quoted fields. */
    private fun splitCsvRows(text: String): List<String> {
        val rows = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        // Outside quotes each CR or LF ends a row, so CRLF yields an extra empty row that
        // importFromCsv filters out.
        for (c in text) {
            // A doubled quote toggles twice, so it leaves the quoting state as it was.
            if (c == '"') inQuotes = !inQuotes
            if ((c == '\n' || c == '\r') && !inQuotes) {
                rows.add(current.toString())
                current = StringBuilder()
            } else {
                current.append(c)
            }
        }
        // The last row is added even without a trailing break.
        rows.add(current.toString())
        return rows
    }

    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        var current = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < line.length) {
            val c = line[i]
            if (c == '"') {
                // Inside quotes, a doubled quote is one literal quote and the second one is
                // skipped; any other quote only toggles quoting and is not kept.
                if (inQuotes && i + 1 < line.length && line[i + 1] == '"') {
                    current.append('"')
                    i++
                } else {
                    inQuotes = !inQuotes
                }
            } else if (c == ',' && !inQuotes) {
                // Fields are trimmed after unquoting, so a," b " gives a and b, losing the spaces
                // inside the quotes.
                result.add(current.toString().trim())
                current = StringBuilder()
            } else {
                current.append(c)
            }
            i++
        }
        // The last field is added after the loop, so a trailing comma gives an empty last field.
        result.add(current.toString().trim())
        return result
    }
}
