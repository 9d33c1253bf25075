/*
 * Converts VehicleRecord values, with their nested specs, identifiers, evidence entries and ECU
 * identities, to and from JSON text through the JsonValue tree type. The public entry points build
 * or read a JsonValue tree. Each nested type has a private pair of extension functions: one writes
 * a JsonObject and the other reads it back. Writing leaves out null optional fields rather than
 * emitting JSON nulls, and stores enums by their constant name. Reading is lenient: missing or
 * unrecognised values fall back to defaults, and nested entries that lack required keys are
 * dropped instead of failing the whole record.
 */
package com.ixnolix.core.identity

/**
 * Codificador/decodificador manual de [VehicleRecord] a JSON usando [JsonValue].
 */
object VehicleRecordJsonCodec {

    // ── Serialización ─────────────────────────────────────────────────────────

    fun serialize(record: VehicleRecord): String {
        return JsonValue.serialize(record.toJsonObject())
    }

    fun deserialize(json: String): VehicleRecord {
        // The hard cast throws ClassCastException when the top-level JSON value is not an object.
        // deserializeList instead degrades to an empty list.
        val obj = JsonValue.parse(json) as JsonValue.JsonObject
        return obj.fromJsonObject()
    }

    fun serializeList(records: List<VehicleRecord>): String {
        val arr = JsonValue.JsonArray(records.map { it.toJsonObject() })
        return JsonValue.serialize(arr)
    }

    fun deserializeList(json: String): List<VehicleRecord> {
        // A top-level value that is not an array yields an empty list rather than an exception.
        val arr = JsonValue.parse(json) as? JsonValue.JsonArray ?: return emptyList()
        // Array elements that are not objects are skipped silently, so a payload like [{…}, 5]
        // produces one record.
        return arr.items.mapNotNull { (it as? JsonValue.JsonObject)?.fromJsonObject() }
    }

    // ── Serialization helpers ──────────────────────────────────────────────────

    private fun VehicleRecord.toJsonObject() = JsonValue.JsonObject(buildMap {
        // Enums are written by name. Renaming a constant makes older JSON fall back to the
        // reader's default for that field rather than fail.
        put("id", JsonValue.JsonString(id))
        put("displayName", JsonValue.JsonString(displayName))
        put("category", JsonValue.JsonString(category.name))
        put("status", JsonValue.JsonString(status.name))
        put("isDemo", JsonValue.JsonBoolean(isDemo))
        put("createdAtMillis", JsonValue.JsonNumber(createdAtMillis))
        put("updatedAtMillis", JsonValue.JsonNumber(updatedAtMillis))
        // A null notes value leaves the key out entirely. The reader's getString("notes") then
        // restores null, so the round trip keeps it.
        notes?.let { put("notes", JsonValue.JsonString(it)) }
        put("specs", specs.toJsonObject())
        put("identifiers", JsonValue.JsonArray(identifiers.map { it.toJsonObject() }))
        put("evidences", JsonValue.JsonArray(evidences.map { it.toJsonObject() }))
        put("ecuIdentities", JsonValue.JsonArray(ecuIdentities.map { it.toJsonObject() }))
    })

    /**
     * Missing id and timestamps are filled from the current clock. Deserializing the same
     * incomplete JSON twice can therefore give records with different id, createdAtMillis and
     * updatedAtMillis.
     */
    private fun JsonValue.JsonObject.fromJsonObject() = VehicleRecord(
        id = getString("id") ?: "veh_${System.currentTimeMillis()}",
        displayName = getString("displayName") ?: "Vehículo sin nombre",
        category = getString("category")?.let {
            // valueOf throws for a name that is not one of the enum's constants. runCatching turns
            // that into null, so the elvis falls back to UNKNOWN.
            runCatching { VehicleCategory.valueOf(it) }.getOrNull()
        } ?: VehicleCategory.UNKNOWN,
        status = getString("status")?.let {
            // An unreadable or absent status becomes MANUAL_RECORD rather than an unknown marker.
            runCatching { ResolutionStatus.valueOf(it) }.getOrNull()
        } ?: ResolutionStatus.MANUAL_RECORD,
        isDemo = getBoolean("isDemo") ?: false,
        createdAtMillis = getLong("createdAtMillis") ?: System.currentTimeMillis(),
        updatedAtMillis = getLong("updatedAtMillis") ?: System.currentTimeMillis(),
        notes = getString("notes"),
        specs = getObject("specs")?.specsFromJsonObject() ?: VehicleSpecs(),
        identifiers = getArray("identifiers")?.items
            ?.mapNotNull { (it as? JsonValue.JsonObject)?.idFromJsonObject() } ?: emptyList(),
        evidences = getArray("evidences")?.items
            ?.mapNotNull { (it as? JsonValue.JsonObject)?.evidenceFromJsonObject() } ?: emptyList(),
        ecuIdentities = getArray("ecuIdentities")?.items
            ?.mapNotNull { (it as? JsonValue.JsonObject)?.ecuFromJsonObject() } ?: emptyList()
    )

    /**
     * Only non-null spec fields are written. displacement and cylinders use short keys that differ
     * from the property names, and specsFromJsonObject must read those same keys.
     */
    private fun VehicleSpecs.toJsonObject() = JsonValue.JsonObject(buildMap {
        make?.let { put("make", JsonValue.JsonString(it)) }
        model?.let { put("model", JsonValue.JsonString(it)) }
        variant?.let { put("variant", JsonValue.JsonString(it)) }
        modelYear?.let { put("modelYear", JsonValue.JsonNumber(it)) }
        manufactureYear?.let { put("manufactureYear", JsonValue.JsonNumber(it)) }
        firstRegistrationYear?.let { put("firstRegistrationYear", JsonValue.JsonNumber(it)) }
        marketRegion?.let { put("marketRegion", JsonValue.JsonString(it)) }
        put("powertrain", JsonValue.JsonString(powertrain.name))
        engineDisplacementLiters?.let { put("displacement", JsonValue.JsonNumber(it)) }
        cylinderCount?.let { put("cylinders", JsonValue.JsonNumber(it)) }
        fuelType?.let { put("fuelType", JsonValue.JsonString(it)) }
        transmission?.let { put("transmission", JsonValue.JsonString(it)) }
        bodyStyle?.let { put("bodyStyle", JsonValue.JsonString(it)) }
        // An empty map is omitted. The reader turns an absent key back into emptyMap, so the round
        // trip is unchanged.
        if (rawExtraFields.isNotEmpty()) put("rawExtraFields", JsonValue.JsonObject(rawExtraFields.mapValues { JsonValue.JsonString(it.value) }))
    })

    /**
     * For rawExtraFields, entries whose value is not a JSON string are dropped. For example,
     * {"a":"x","b":3} reads back as {"a":"x"}.
     */
    private fun JsonValue.JsonObject.specsFromJsonObject() = VehicleSpecs(
        make = getString("make"),
        model = getString("model"),
        variant = getString("variant"),
        modelYear = getInt("modelYear"),
        manufactureYear = getInt("manufactureYear"),
        firstRegistrationYear = getInt("firstRegistrationYear"),
        marketRegion = getString("marketRegion"),
        powertrain = getString("powertrain")?.let {
            // As with the record's category, an unknown powertrain name falls back to UNKNOWN.
            runCatching { PowertrainType.valueOf(it) }.getOrNull()
        } ?: PowertrainType.UNKNOWN,
        engineDisplacementLiters = getDouble("displacement"),
        cylinderCount = getInt("cylinders"),
        fuelType = getString("fuelType"),
        transmission = getString("transmission"),
        bodyStyle = getString("bodyStyle"),
        rawExtraFields = getObject("rawExtraFields")?.fields
            ?.mapNotNull { (key, value) -> (value as? JsonValue.JsonString)?.let { key to it.value } }?.toMap() ?: emptyMap()
    )

    /**
     * Every field except namespaceOrCountry is always written, because that is the only nullable
     * property here.
     */
    private fun VehicleIdentifier.toJsonObject() = JsonValue.JsonObject(buildMap {
        put("type", JsonValue.JsonString(type.name))
        put("rawValue", JsonValue.JsonString(rawValue))
        put("normalizedValue", JsonValue.JsonString(normalizedValue))
        namespaceOrCountry?.let { put("namespaceOrCountry", JsonValue.JsonString(it)) }
        put("validationStatus", JsonValue.JsonString(validationStatus.name))
        put("isComplete", JsonValue.JsonBoolean(isComplete))
    })

    private fun JsonValue.JsonObject.idFromJsonObject(): VehicleIdentifier? {
        // rawValue is the only required key. Without it this returns null, and the caller's
        // mapNotNull drops the identifier.
        val raw = getString("rawValue") ?: return null
        // Missing optional fields take defaults: type becomes VIN, normalizedValue copies
        // rawValue, validation becomes UNVALIDATED and isComplete becomes false.
        return VehicleIdentifier(
            type = getString("type")?.let {
                runCatching { IdentifierType.valueOf(it) }.getOrNull()
            } ?: IdentifierType.VIN,
            rawValue = raw,
            normalizedValue = getString("normalizedValue") ?: raw,
            namespaceOrCountry = getString("namespaceOrCountry"),
            validationStatus = getString("validationStatus")?.let {
                runCatching { IdentifierValidationStatus.valueOf(it) }.getOrNull()
            } ?: IdentifierValidationStatus.UNVALIDATED,
            isComplete = getBoolean("isComplete") ?: false
        )
    }

    private fun IdentityEvidence.toJsonObject() = JsonValue.JsonObject(buildMap {
        put("fieldName", JsonValue.JsonString(fieldName))
        put("observedValue", JsonValue.JsonString(observedValue))
        put("origin", JsonValue.JsonString(origin.name))
        put("method", JsonValue.JsonString(method))
        // The key is "timestamp", not the property name, and evidenceFromJsonObject reads it under
        // that key.
        put("timestamp", JsonValue.JsonNumber(timestampMillis))
        put("certainty", JsonValue.JsonString(certainty.name))
        providerVersion?.let { put("providerVersion", JsonValue.JsonString(it)) }
        sourceReference?.let { put("sourceReference", JsonValue.JsonString(it)) }
    })

    private fun JsonValue.JsonObject.evidenceFromJsonObject(): IdentityEvidence? {
        // Both fieldName and observedValue must be present. If either is missing, the whole
        // evidence entry is discarded.
        val field = getString("fieldName") ?: return null
        val value = getString("observedValue") ?: return null
        // A missing timestamp becomes 0L here, unlike the record-level timestamps, which default
        // to the current time. A missing method becomes "manual" and a missing origin becomes
        // MANUAL_ENTRY.
        return IdentityEvidence(
            fieldName = field,
            observedValue = value,
            origin = getString("origin")?.let {
                runCatching { EvidenceOrigin.valueOf(it) }.getOrNull()
            } ?: EvidenceOrigin.MANUAL_ENTRY,
            method = getString("method") ?: "manual",
            timestampMillis = getLong("timestamp") ?: 0L,
            certainty = getString("certainty")?.let {
                runCatching { CertaintyLevel.valueOf(it) }.getOrNull()
            } ?: CertaintyLevel.UNKNOWN,
            providerVersion = getString("providerVersion"),
            sourceReference = getString("sourceReference")
        )
    }

    /**
     * moduleName and sourceAddress are always written. The remaining string fields appear only
     * when non-null.
     */
    private fun EcuIdentity.toJsonObject() = JsonValue.JsonObject(buildMap {
        put("moduleName", JsonValue.JsonString(moduleName))
        put("sourceAddress", JsonValue.JsonString(sourceAddress))
        reportedVin?.let { put("reportedVin", JsonValue.JsonString(it)) }
        hardwareNumber?.let { put("hardwareNumber", JsonValue.JsonString(it)) }
        softwareNumber?.let { put("softwareNumber", JsonValue.JsonString(it)) }
        calibrationId?.let { put("calibrationId", JsonValue.JsonString(it)) }
        protocolObserved?.let { put("protocolObserved", JsonValue.JsonString(it)) }
    })

    private fun JsonValue.JsonObject.ecuFromJsonObject(): EcuIdentity? {
        // moduleName and sourceAddress are required. An ECU object lacking either is dropped by
        // the caller.
        val module = getString("moduleName") ?: return null
        val source = getString("sourceAddress") ?: return null
        return EcuIdentity(
            moduleName = module,
            sourceAddress = source,
            reportedVin = getString("reportedVin"),
            hardwareNumber = getString("hardwareNumber"),
            softwareNumber = getString("softwareNumber"),
            calibrationId = getString("calibrationId"),
            protocolObserved = getString("protocolObserved")
        )
    }
}
