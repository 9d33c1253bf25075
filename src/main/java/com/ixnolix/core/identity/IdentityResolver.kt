/*
 * Sorts a VehicleRecord into one resolution outcome by collecting conflicts first and only then
 * judging the dominant identifier and the specs. resolve merges the conflicts already on the
 * record with those found by detectEcuVinConflicts and detectSpecConflicts. Any conflict ends
 * resolution as IN_CONFLICT; otherwise the record goes to manual, pending, partial or confirmed,
 * and each result carries a copy of the record with the matching status. findPotentialDuplicates
 * is separate: it compares a candidate's complete identifiers against other records and lists spec
 * differences for each match. The object keeps no state between calls.
 */
package com.ixnolix.core.identity

/**
 * Resolvedor central basado en evidencia y conflictos.
 * Determina el estado del vehículo evaluando el identificador dominante,
 * la presencia de evidencias y los conflictos detectados.
 */
object IdentityResolver {

    /**
     * Evalúa un VehicleRecord completo y asigna el ResolutionStatus correspondiente.
     */
    fun resolve(record: VehicleRecord): ResolutionResult {
        // 1. Detectar conflictos de ECU entre VINs reportados
        val ecuConflicts = detectEcuVinConflicts(record)
        
        // 2. Detectar conflictos basados en discrepancias entre evidencias del mismo campo
        val specConflicts = detectSpecConflicts(record.evidences)

        // 3. Consolidar conflictos
        val allConflicts = record.conflicts + ecuConflicts + specConflicts
        // The key is the field name plus both observed values in order, so an A-versus-B conflict
        // and a B-versus-A conflict both stay. distinctBy keeps the first occurrence, so a
        // conflict already stored on the record wins over a newly detected one with the same key.
        val uniqueConflicts = allConflicts.distinctBy { "${it.fieldName}_${it.firstEvidence.observedValue}_${it.secondEvidence.observedValue}" }

        // Conflicts take priority over every other check, even a missing identifier or empty
        // evidence.
        if (uniqueConflicts.isNotEmpty()) {
            val resolvedRecord = record.copy(
                status = ResolutionStatus.IN_CONFLICT,
                conflicts = uniqueConflicts
            )
            return ResolutionResult.Conflict(
                vehicleRecord = resolvedRecord,
                conflicts = uniqueConflicts,
                reason = "Se detectaron ${uniqueConflicts.size} discrepancia(s) entre fuentes o módulos ECU."
            )
        }

        // 4. Si no hay conflictos, evaluar completitud del identificador
        val dominantId = record.primaryIdentifier
        // A record with a complete, valid identifier but an empty evidence list still ends up
        // manual.
        if (dominantId == null || record.evidences.isEmpty()) {
            val manualRecord = record.copy(status = ResolutionStatus.MANUAL_RECORD)
            return ResolutionResult.Manual(
                vehicleRecord = manualRecord,
                reason = "Registro manual sin evidencia electrónica ni de catálogo."
            )
        }

        // Comprobar si el identificador es completo y no parcial
        if (dominantId.isComplete && dominantId.validationStatus != IdentifierValidationStatus.VALID_PARTIAL) {
            // Identificador completo pero con validación fallida -> pendiente de confirmación
            if (dominantId.validationStatus in setOf(
                    IdentifierValidationStatus.INVALID_CHARACTERS,
                    IdentifierValidationStatus.INVALID_LENGTH,
                    IdentifierValidationStatus.INVALID_CHECKSUM
                )
            ) {
                // The status is PENDING_CONFIRMATION, but the result type is Partial.
                // missingFields is always this single entry, whatever the specs hold.
                val invalidRecord = record.copy(status = ResolutionStatus.PENDING_CONFIRMATION)
                return ResolutionResult.Partial(
                    vehicleRecord = invalidRecord,
                    missingFields = listOf("identificador_valido"),
                    reason = "El identificador no superó la validación (${dominantId.validationStatus.label}). Requiere revisión."
                )
            }

            // Verificar si faltan datos críticos antes de afirmar confirmado completamente
            val missingCritical = calculateMissingFields(record)
            // Any missing make, model or powertrain keeps a fully valid identifier at PARTIAL.
            if (missingCritical.isNotEmpty()) {
                val partialRecord = record.copy(status = ResolutionStatus.PARTIAL)
                return ResolutionResult.Partial(
                    vehicleRecord = partialRecord,
                    missingFields = missingCritical,
                    reason = "Faltan datos para confirmación completa: ${missingCritical.joinToString()}."
                )
            }

            // This is reached only with no conflicts, non-empty evidence, and a complete
            // identifier whose status is neither VALID_PARTIAL nor one of the three invalid
            // statuses. All three specs must also be present.
            val confirmedRecord = record.copy(status = ResolutionStatus.CONFIRMED)
            return ResolutionResult.Confirmed(
                vehicleRecord = confirmedRecord,
                reason = "Vehículo identificado con evidencia comprobada y sin discrepancias."
            )
        } else {
            // Identificador incompleto / parcial
            val missingFields = calculateMissingFields(record)
            // This covers identifiers that are incomplete or VALID_PARTIAL. missingFields may be
            // empty here even though the reason still says the identifier is incomplete.
            val partialRecord = record.copy(status = ResolutionStatus.PARTIAL)
            return ResolutionResult.Partial(
                vehicleRecord = partialRecord,
                missingFields = missingFields,
                reason = "Identificador incompleto (${dominantId.type.label}). Permite filtrar candidatos pero no confirmar variante."
            )
        }
    }

    /**
     * Detecta duplicados potenciales basado en comparaciones de identificadores completos y campos adicionales.
     */
    fun findPotentialDuplicates(candidate: VehicleRecord, garage: List<VehicleRecord>): List<DuplicateMatch> {
        // One existing record can add several matches when more than one of the candidate's
        // identifiers matches it.
        val matches = mutableListOf<DuplicateMatch>()

        // Skipping an equal id keeps the candidate from matching itself when it is already in the
        // garage list.
        garage.forEach { existing ->
            if (existing.id == candidate.id) return@forEach

            // Comprobar cada identificador completo del candidato
            for (candidateIdentifier in candidate.identifiers.filter { it.isComplete }) {
                // Only the candidate's identifiers must be complete; the one found on the existing
                // record need not be. The match needs the same type and case-insensitively equal
                // normalized values, and find returns the first such identifier.
                val matchedIdentifier = existing.identifiers.find { it.type == candidateIdentifier.type && it.normalizedValue.equals(candidateIdentifier.normalizedValue, ignoreCase = true) }
                if (matchedIdentifier != null) {
                    // Tenemos una coincidencia de identificadores. Verificar diferencias secundarias para marcar discrepancias.
                    val differences = mutableListOf<String>()
                    // A null make on the candidate never counts as a difference. A null make on
                    // the existing record does: existing null and candidate "Seat" gives "Marca
                    // distinta: null vs Seat".
                    if (existing.specs.make != candidate.specs.make && candidate.specs.make != null) differences.add("Marca distinta: ${existing.specs.make} vs ${candidate.specs.make}")
                    if (existing.specs.model != candidate.specs.model && candidate.specs.model != null) differences.add("Modelo distinto: ${existing.specs.model} vs ${candidate.specs.model}")
                    // An UNKNOWN powertrain on the candidate is treated as having no information,
                    // like the null checks above.
                    if (existing.specs.powertrain != candidate.specs.powertrain && candidate.specs.powertrain != PowertrainType.UNKNOWN) {
                        differences.add("Propulsión distinta: ${existing.specs.powertrain} vs ${candidate.specs.powertrain}")
                    }

                    matches.add(
                        DuplicateMatch(
                            existingRecord = existing,
                            matchedIdentifier = matchedIdentifier,
                            hasMinorDifferences = differences.isNotEmpty(),
                            differences = differences
                        )
                    )
                }
            }
        }

        return matches
    }

    /**
     * Each ECU is compared only with the first ECU that has a VIN, not pairwise. With VINs A=X,
     * B=Y, C=Y this gives two conflicts (A–B and A–C) and none for B–C.
     */
    private fun detectEcuVinConflicts(record: VehicleRecord): List<IdentityConflict> {
        val conflicts = mutableListOf<IdentityConflict>()
        // Filtering out null and blank VINs is what makes the later !! calls non-null.
        val ecus = record.ecuIdentities.filter { !it.reportedVin.isNullOrBlank() }
        
        if (ecus.size >= 2) {
            val first = ecus.first()
            ecus.drop(1).forEach { second ->
                val v1 = VinValidator.normalize(first.reportedVin!!)
                val v2 = VinValidator.normalize(second.reportedVin!!)
                
                // The comparison uses normalized VINs, but the evidence stores the raw reported
                // strings.
                if (v1 != v2) {
                    // The timestamp is the moment of detection, not when the module was read, and
                    // both pieces of evidence share it.
                    val now = System.currentTimeMillis()
                    conflicts.add(
                        IdentityConflict(
                            fieldName = "reportedVin",
                            firstEvidence = IdentityEvidence(
                                fieldName = "reportedVin",
                                observedValue = first.reportedVin!!,
                                origin = EvidenceOrigin.ELECTRONIC_ECU,
                                method = "UDS / OBD Mode 09",
                                timestampMillis = now,
                                sourceReference = "Módulo ${first.moduleName} (${first.sourceAddress})",
                                certainty = CertaintyLevel.READ_FROM_VEHICLE
                            ),
                            secondEvidence = IdentityEvidence(
                                fieldName = "reportedVin",
                                observedValue = second.reportedVin!!,
                                origin = EvidenceOrigin.ELECTRONIC_ECU,
                                method = "UDS / OBD Mode 09",
                                timestampMillis = now,
                                sourceReference = "Módulo ${second.moduleName} (${second.sourceAddress})",
                                certainty = CertaintyLevel.READ_FROM_VEHICLE
                            ),
                            notes = "El módulo ${first.moduleName} (${first.sourceAddress}) reportó VIN $v1 pero ${second.moduleName} (${second.sourceAddress}) reportó $v2. Posible módulo sustituido."
                        )
                    )
                }
            }
        }
        
        return conflicts
    }

    /**
     * Yields at most one conflict per field, built from the first two distinct values. For values
     * "Diesel", " diesel " and "Gasolina", the first two collapse to one key, so a single conflict
     * pairs the "Diesel" evidence with "Gasolina".
     */
    private fun detectSpecConflicts(evidences: List<IdentityEvidence>): List<IdentityConflict> {
        val conflicts = mutableListOf<IdentityConflict>()
        // Grouping ignores case, so the conflict reports the field name in lowercase.
        val groupedByField = evidences.groupBy { it.fieldName.lowercase() }

        groupedByField.forEach { (field, list) ->
            if (list.size >= 2) {
                // Comprobar distintos valores reportados para el mismo campo de identidad
                val distinctValues = list.distinctBy { it.observedValue.trim().lowercase() }
                // Several matching evidences for a field never produce a conflict on their own; at
                // least two distinct trimmed, lowercased values are needed.
                if (distinctValues.size > 1) {
                    // Hay un conflicto; informar las dos primeras evidencias con valores distintos
                    val e1 = distinctValues[0]
                    val e2 = distinctValues[1]
                    conflicts.add(
                        IdentityConflict(
                            fieldName = field,
                            firstEvidence = e1,
                            secondEvidence = e2,
                            notes = "Evidencias con valores diferentes para '$field': '${e1.observedValue}' (${e1.origin}) frente a '${e2.observedValue}' (${e2.origin})."
                        )
                    )
                }
            }
        }
        return conflicts
    }

    /**
     * Entries always come in the order make, model, powertrain. A blank string counts as missing,
     * just like null.
     */
    private fun calculateMissingFields(record: VehicleRecord): List<String> {
        val missing = mutableListOf<String>()
        if (record.specs.make.isNullOrBlank()) missing.add("marca")
        if (record.specs.model.isNullOrBlank()) missing.add("modelo")
        if (record.specs.powertrain == PowertrainType.UNKNOWN) missing.add("propulsion")
        return missing
    }
}
