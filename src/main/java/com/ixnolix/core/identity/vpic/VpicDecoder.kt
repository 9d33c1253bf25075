/*
 * Turns a vPIC DecodeVinValues JSON body into a ProviderResolutionResult. decodeResponse parses
 * the root object and reads only the first entry of "Results". It returns early with
 * ServiceUnavailable when parsing fails, and with NotFound when there is no usable record or
 * neither make nor model is present. Otherwise the three private helpers map raw strings into a
 * VehicleCandidate and an evidence list that share one timestamp and the record's error code and
 * text. The result is Success only when ErrorCode is exactly "0" and both make and model exist;
 * every other surviving case becomes PartialMatch with that single candidate.
 */
package com.ixnolix.core.identity.vpic

import com.ixnolix.core.identity.CertaintyLevel
import com.ixnolix.core.identity.EvidenceOrigin
import com.ixnolix.core.identity.IdentityEvidence
import com.ixnolix.core.identity.JsonValue
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.ProviderResolutionResult
import com.ixnolix.core.identity.VehicleCandidate
import com.ixnolix.core.identity.VehicleCategory

/**
 * Decodificador de la respuesta de la API NHTSA vPIC.
 * Mapea JSON crudo a modelos de dominio y estructura evidencia por cada atributo devuelto.
 */
object VpicDecoder {

    /**
     * Decodifica el JSON devuelto por la API vPIC de DecodeVinValues.
     */
    fun decodeResponse(jsonBody: String, requestedVin: String): ProviderResolutionResult {
        // A thrown parse error becomes ServiceUnavailable. A body that parses to a non-object
        // value becomes null through the safe cast and is caught by the elvis branch.
        val rootObject = try {
            JsonValue.parse(jsonBody) as? JsonValue.JsonObject
        } catch (e: Exception) {
            return ProviderResolutionResult.ServiceUnavailable("Error al analizar JSON de vPIC: ${e.message}")
        } ?: return ProviderResolutionResult.ServiceUnavailable("Respuesta de vPIC vacía o inválida")

        // A missing "Results" key or an empty array is reported as NotFound, not as an unavailable
        // service.
        val resultsArray = rootObject.getArray("Results")
        if (resultsArray == null || resultsArray.items.isEmpty()) {
            return ProviderResolutionResult.NotFound("vPIC no devolvió registros de resultados para el VIN $requestedVin")
        }

        // Any entries after the first are ignored.
        val resultObject = resultsArray.items.first() as? JsonValue.JsonObject
            ?: return ProviderResolutionResult.NotFound("El registro de vPIC está vacío")

        // Obtener códigos y mensajes de error
        val errorCode = resultObject.getString("ErrorCode") ?: ""
        // Both default to empty strings, so the substring checks below need no null handling.
        val errorText = resultObject.getString("ErrorText") ?: ""

        // Extraer atributos
        val make = resultObject.getString("Make")?.trim()?.takeIf { it.isNotEmpty() }
        // Blank or whitespace-only values count as absent, so they become null here.
        val model = resultObject.getString("Model")?.trim()?.takeIf { it.isNotEmpty() }

        // Sin marca y con código de error o texto "not found": devolver NotFound
        if (make == null && (errorCode.contains("6") || errorCode.contains("1") || errorText.contains("not found", ignoreCase = true))) {
            // ErrorCode is matched by substring, so any code containing the digit 6 or 1, such as
            // "1", "14" or "6", takes this branch when make is null. A code of "0" with no make
            // falls through to the next check.
            return ProviderResolutionResult.NotFound("vPIC no encontró información para el VIN: $errorText")
        }
        // Reached only when make is null and no error matched above. If model is present, decoding
        // continues and make becomes "Desconocida".
        if (make == null && model == null) {
            return ProviderResolutionResult.NotFound("vPIC devolvió respuesta vacía sin marca ni modelo")
        }

        val year = resultObject.getString("ModelYear")?.toIntOrNull()
        val vehicleTypeRaw = resultObject.getString("VehicleType") // "Trailer", "Motorcycle", "Passenger Car"
        val fuelPrimaryRaw = resultObject.getString("FuelTypePrimary") // "gasoline", "diesel", "electric"
        val electrificationLevelRaw = resultObject.getString("ElectrificationLevel") // "Battery Electric Vehicle (BEV)"
        val displacementL = resultObject.getString("DisplacementL")?.toDoubleOrNull()
        val engineCylinders = resultObject.getString("EngineCylinders")?.toIntOrNull()
        val plantCountry = resultObject.getString("PlantCountry") // "UNITED STATES (USA)"
        val seriesRaw = resultObject.getString("Series") // "Mustang", "Civic"
        val bodyClass = resultObject.getString("BodyClass") // "Convertible/Cabriolet", "Sport Utility Vehicle (SUV)/Multi-Purpose Vehicle (MPV)"

        val mappedCategory = mapVehicleCategory(vehicleTypeRaw)
        val mappedPowertrain = mapPowertrain(fuelPrimaryRaw, electrificationLevelRaw)
        val engineDescription = buildEngineDescription(displacementL, engineCylinders, fuelPrimaryRaw)
        // Falls back to BodyClass when Series is null or blank, and stays null if both are
        // missing.
        val variantName = seriesRaw?.takeIf { it.isNotBlank() } ?: bodyClass

        // The placeholder strings apply only to a missing make or model. matchingFields lists just
        // the attributes vPIC actually supplied.
        val candidate = VehicleCandidate(
            make = make ?: "Desconocida",
            model = model ?: "Desconocido",
            modelYear = year,
            variant = variantName,
            powertrain = mappedPowertrain,
            engineDescription = engineDescription,
            market = plantCountry ?: "Norteamérica / Global",
            matchingFields = buildList {
                // Atributos que vPIC informó
                if (make != null) add("marca")
                if (model != null) add("modelo")
                if (year != null) add("año_modelo")
                if (mappedPowertrain != PowertrainType.UNKNOWN) add("propulsión")
            },
            sourceProvider = "NHTSA vPIC"
        )

        // One timestamp is shared by every evidence entry from this response.
        val timestamp = System.currentTimeMillis()
        val evidenceList = mutableListOf<IdentityEvidence>()

        // The local helper skips null or blank values. Each entry it adds carries the same
        // errorCode and errorText as its source reference.
        fun addEvidence(key: String, value: String?) {
            if (!value.isNullOrBlank()) {
                evidenceList.add(
                    IdentityEvidence(
                        fieldName = key,
                        observedValue = value,
                        origin = EvidenceOrigin.NHTSA_VPIC,
                        method = "API DecodeVinValues",
                        timestampMillis = timestamp,
                        providerVersion = "vPIC 2026",
                        sourceReference = "ErrorCode: $errorCode; ErrorText: $errorText",
                        certainty = CertaintyLevel.REPORTED_BY_PROVIDER
                    )
                )
            }
        }

        addEvidence("make", make)
        addEvidence("model", model)
        addEvidence("modelYear", year?.toString())
        // Enum names are never blank, so category and powertrain evidence is always added, even
        // when the value is UNKNOWN.
        addEvidence("category", mappedCategory.name)
        addEvidence("powertrain", mappedPowertrain.name)
        addEvidence("displacementL", displacementL?.toString())
        addEvidence("cylinders", engineCylinders?.toString())
        addEvidence("marketRegion", plantCountry)
        addEvidence("bodyStyle", bodyClass)

        // Determinar si es un resultado completo o parcial/advertencia
        return if (errorCode == "0" && make != null && model != null) {
            ProviderResolutionResult.Success(
                candidate = candidate,
                evidences = evidenceList,
                rawResponse = jsonBody
            )
        } else {
            // Covers any nonzero or empty ErrorCode. It also covers ErrorCode "0" with model
            // missing.
            ProviderResolutionResult.PartialMatch(
                candidates = listOf(candidate),
                evidences = evidenceList,
                reason = "vPIC devolvió datos parciales o advertencia: $errorText"
            )
        }
    }

    /**
     * The first substring match wins, so order matters. "Multipurpose Passenger Vehicle (MPV)"
     * does not contain "PASSENGER CAR" and maps to SUV_CROSSOVER, while "Incomplete Vehicle" maps
     * to UNKNOWN.
     */
    private fun mapVehicleCategory(vType: String?): VehicleCategory {
        if (vType == null) return VehicleCategory.UNKNOWN
        val type = vType.uppercase()
        return when {
            type.contains("PASSENGER CAR") -> VehicleCategory.PASSENGER_CAR
            type.contains("MULTIPURPOSE PASSENGER VEHICLE") || type.contains("MPV") || type.contains("SUV") -> VehicleCategory.SUV_CROSSOVER
            type.contains("TRUCK") -> VehicleCategory.PICKUP_TRUCK
            type.contains("BUS") -> VehicleCategory.BUS_COACH
            type.contains("MOTORCYCLE") -> VehicleCategory.MOTORCYCLE_POWERSPORTS
            type.contains("TRAILER") -> VehicleCategory.TRAILER
            else -> VehicleCategory.UNKNOWN
        }
    }

    /**
     * The PHEV check must precede the HEV check, because "PHEV" contains "HEV". A fuel string
     * containing "ELECTRIC" returns BATTERY_ELECTRIC before either hybrid check runs.
     */
    private fun mapPowertrain(fuelPrimary: String?, electrification: String?): PowertrainType {
        val fuel = fuelPrimary?.uppercase() ?: ""
        val elec = electrification?.uppercase() ?: ""
        return when {
            elec.contains("BEV") || fuel.contains("ELECTRIC") -> PowertrainType.BATTERY_ELECTRIC
            elec.contains("PHEV") || elec.contains("PLUG-IN") -> PowertrainType.PLUG_IN_HYBRID
            elec.contains("HEV") || fuel.contains("HYBRID") -> PowertrainType.HYBRID
            fuel.contains("FUEL CELL") -> PowertrainType.FUEL_CELL
            fuel.contains("GASOLINE") || fuel.contains("DIESEL") || fuel.contains("ETHANOL") || fuel.contains("CNG") -> PowertrainType.COMBUSTION
            else -> PowertrainType.UNKNOWN
        }
    }

    /**
     * Displacement 2.0, 4 cylinders and fuel "Gasoline" give "2.0L · 4 cil · Gasoline". When all
     * three are absent, the fixed placeholder is returned.
     */
    private fun buildEngineDescription(disp: Double?, cyl: Int?, fuel: String?): String {
        val parts = mutableListOf<String>()
        if (disp != null) {
            parts.add("${disp}L")
        }
        if (cyl != null) {
            parts.add("$cyl cil")
        }
        if (!fuel.isNullOrBlank()) {
            parts.add(fuel)
        }
        return if (parts.isNotEmpty()) parts.joinToString(" · ") else "Sin especificación de motor"
    }
}
