/*
 * Merges incoming vehicle records into an existing list and returns a new list that starts with
 * the existing records in their order. Each incoming record is compared with the growing output,
 * by equal normalized primary identifier or equal id, so duplicates inside the incoming list also
 * match each other. The DuplicateStrategy then decides what happens to a matched record: it is
 * added as a renamed copy, folded into the match, or dropped. Unmatched records are appended.
 */
package com.ixnolix.core.identity

object DuplicateResolver {

    /**
     * Combina una lista de VehicleRecords comparando el identificador primario normalizado o el ID del registro.
     */
    fun resolve(
        existing: List<VehicleRecord>,
        incoming: List<VehicleRecord>,
        strategy: DuplicateStrategy
    ): List<VehicleRecord> {
        val output = existing.toMutableList()
        
        for (newRec in incoming) {
            // This is null when there is no primary identifier, and then only an equal id counts
            // as a match.
            val incomingPrimaryId = newRec.primaryIdentifier?.normalizedValue
            
            // Buscar si el registro existe por ID o por identificador primario normalizado
            val match = output.find { eRec ->
                val existingPrimaryId = eRec.primaryIdentifier?.normalizedValue
                (incomingPrimaryId != null && existingPrimaryId != null && incomingPrimaryId == existingPrimaryId) ||
                (eRec.id == newRec.id)
            }
            
            if (match != null) {
                when (strategy) {
                    DuplicateStrategy.PRESERVE_BOTH -> {
                        output.add(
                            newRec.copy(
                                id = "imp_${System.currentTimeMillis()}_${(100..999).random()}",
                                displayName = newRec.displayName + " (Importado)",
                                notes = listOfNotNull(newRec.notes, "Copia importada conservada por resolución de duplicados").joinToString(" · ")
                            )
                        )
                    }
                    DuplicateStrategy.MERGE_EVIDENCES -> {
                        val index = output.indexOfFirst { it.id == match.id }
                        if (index != -1) {
                            // Fusionar evidencias sin repetir el mismo valor
                            val mergedEvidences = (match.evidences + newRec.evidences).distinctBy {
                                "${it.fieldName}_${it.observedValue}_${it.origin}"
                            }
                            
                            // distinctBy keeps the first entry, so when both records have a
                            // conflict on the same fieldName, the existing record's conflict wins.
                            val mergedConflicts = (match.conflicts + newRec.conflicts).distinctBy { it.fieldName }
                            
                            // Only evidences, conflicts, notes and the update time change here;
                            // the identifiers and all other fields stay those of the existing
                            // record.
                            output[index] = match.copy(
                                evidences = mergedEvidences,
                                conflicts = mergedConflicts,
                                updatedAtMillis = System.currentTimeMillis(),
                                notes = listOfNotNull(match.notes, newRec.notes).distinct().joinToString(" · ")
                            )
                        }
                    }
                    DuplicateStrategy.SKIP -> {
                        // Omitir el registro duplicado directo
                    }
                }
            } else {
                // Si no hay coincidencias, agregar de forma regular
                output.add(newRec)
            }
        }
        
        return output
    }
}
