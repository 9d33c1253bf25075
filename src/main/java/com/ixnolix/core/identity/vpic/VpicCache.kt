package com.ixnolix.core.identity.vpic

/**
 * Interfaz de caché persistente o de memoria para las respuestas crudas de NHTSA vPIC.
 */
interface VpicCache {
    /**
     * Returns null when no response is stored for the VIN.
     */
    suspend fun get(vin: String): String?
    suspend fun put(vin: String, json: String)
}
