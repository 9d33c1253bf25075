package com.ixnolix.core.identity.vpic

import com.ixnolix.core.identity.EvidenceOrigin
import com.ixnolix.core.identity.IdentifierType
import com.ixnolix.core.identity.IdentityEvidence
import com.ixnolix.core.identity.ProviderResolutionResult
import com.ixnolix.core.identity.VehicleIdentifier
import com.ixnolix.core.identity.VehicleIdentityProvider

/**
 * Proveedor de identidad del vehículo para vehículos de Estados Unidos,
 * basado en la API pública vPIC (Vehicle Product Information Catalog) del NHTSA.
 *
 * vPIC decodifica el VIN en datos de fabricación.
 *
 * ### Diseño
 * - Las peticiones HTTP se hacen a través de [HttpFetcher].
 * - Caché local (en memoria por defecto) para no repetir la consulta del mismo VIN.
 * - La clasificación de la respuesta se delega a [VpicDecoder].
 */
class VpicIdentityProvider(
    private val httpFetcher: HttpFetcher,
    private val cache: VpicCache = InMemoryVpicCache(),
    // The service's address; a setting may point it at another server.
    private val baseUrl: String = DEFAULT_BASE_URL,
    override val providerId: String = "nhtsa_vpic",
    override val providerName: String = "NHTSA vPIC (EE. UU.)",
    override val providerVersion: String = "1.0.0"
) : VehicleIdentityProvider {

    override val supportedIdentifierTypes: Set<IdentifierType> = setOf(IdentifierType.VIN)

    override suspend fun resolve(identifier: VehicleIdentifier): ProviderResolutionResult {
        if (identifier.type != IdentifierType.VIN) {
            return ProviderResolutionResult.OutOfCoverage(
                reason = "vPIC solo decodifica identificadores tipo VIN"
            )
        }

        // The normalized value is both the cache key and the URL path segment, so the same VIN
        // always hits the same entry.
        val vin = identifier.normalizedValue
        // The first three characters are the WMI, so shorter input returns NotFound without
        // touching the cache or the network.
        if (vin.length < 3) {
            return ProviderResolutionResult.NotFound("VIN demasiado corto para vPIC (mínimo 3 caracteres para WMI)")
        }

        // 1. Caché local
        cache.get(vin)?.let { cachedBody ->
            val result = VpicDecoder.decodeResponse(jsonBody = cachedBody, requestedVin = vin)
            // Only Success evidence is retagged as LOCAL_CACHE; a cached body that decodes to
            // PartialMatch or anything else is returned exactly as the decoder gives it.
            return if (result is ProviderResolutionResult.Success) {
                result.copy(
                    evidences = result.evidences.map {
                        // Marcar como caché local
                        it.copy(origin = EvidenceOrigin.LOCAL_CACHE)
                    }
                )
            } else {
                result
            }
        }

        // 2. Llamada al API público
        val url = "$baseUrl/api/vehicles/DecodeVinValues/$vin?format=json"
        val body = try {
            // Timeout de 5 s
            httpFetcher.fetch(url, timeoutMillis = 5_000)
        } catch (e: Exception) {
            // Any fetch failure becomes ServiceUnavailable, and nothing is cached, so the next
            // call tries the network again.
            return ProviderResolutionResult.ServiceUnavailable(
                error = "No se pudo conectar con vPIC: ${e.message}"
            )
        }

        val result = VpicDecoder.decodeResponse(jsonBody = body, requestedVin = vin)

        // 3. Guardar en caché (solo respuestas Success o PartialMatch)
        if (result is ProviderResolutionResult.Success || result is ProviderResolutionResult.PartialMatch) {
            // The raw body is stored rather than the result, so a cache hit decodes it again.
            // NotFound and other outcomes are never cached.
            cache.put(vin, body)
        }

        return result
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://vpic.nhtsa.dot.gov"
    }
}
