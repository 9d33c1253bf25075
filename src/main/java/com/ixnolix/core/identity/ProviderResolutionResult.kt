package com.ixnolix.core.identity

/**
 * Resultado normalizado específico de cada proveedor.
 */
sealed interface ProviderResolutionResult {
    
    /**
     * Resolución exitosa con evidencia.
     */
    data class Success(
        val candidate: VehicleCandidate,
        val evidences: List<IdentityEvidence>,
        val rawResponse: String? = null
    ) : ProviderResolutionResult
    
    /**
     * Coincidencia parcial o ambigua (múltiples candidatos).
     */
    data class PartialMatch(
        val candidates: List<VehicleCandidate>,
        val evidences: List<IdentityEvidence>,
        val reason: String = "Coincidencia parcial o múltiples variantes plausibles"
    ) : ProviderResolutionResult
    
    /**
     * No se encontraron coincidencias.
     */
    data class NotFound(
        val reason: String = "No se encontraron coincidencias para este identificador"
    ) : ProviderResolutionResult
    
    /**
     * Proveedor fuera de cobertura.
     */
    data class OutOfCoverage(
        val reason: String = "Identificador o mercado fuera del ámbito cubierto por este proveedor"
    ) : ProviderResolutionResult
    
    /**
     * Rate limited.
     */
    data class RateLimited(
        val retryAfterSeconds: Int? = null
    ) : ProviderResolutionResult
    
    /**
     * Servicio no disponible.
     */
    data class ServiceUnavailable(
        val error: String,
        val isTransient: Boolean = true
    ) : ProviderResolutionResult
}
