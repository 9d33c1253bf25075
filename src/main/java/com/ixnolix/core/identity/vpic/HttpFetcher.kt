package com.ixnolix.core.identity.vpic

/**
 * Abstracción del cliente HTTP para realizar consultas remotas a la API vPIC.
 */
interface HttpFetcher {
    /**
     * Returns the response body as text; failure reporting is left to each implementation.
     */
    suspend fun fetch(url: String, timeoutMillis: Int): String
}
