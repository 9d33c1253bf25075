package com.ixnolix.core.identity.vpic

/**
 * Implementación de caché de memoria volátil para consultas repetitivas a la API vPIC.
 */
class InMemoryVpicCache : VpicCache {
    /**
     * A plain HashMap without locking, so concurrent coroutines on different threads must not
     * share one instance; entries never expire.
     */
    private val cache = mutableMapOf<String, String>()

    override suspend fun get(vin: String): String? {
        return cache[vin]
    }

    /**
     * A second put for the same VIN replaces the earlier JSON.
     */
    override suspend fun put(vin: String, json: String) {
        cache[vin] = json
    }
}
