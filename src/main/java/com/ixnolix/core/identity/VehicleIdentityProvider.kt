package com.ixnolix.core.identity

/** Interface that any vehicle data provider must implement. */
interface VehicleIdentityProvider {
    val providerId: String
    val providerName: String
    val providerVersion: String
    val supportedIdentifierTypes: Set<IdentifierType>

    /**
     * Suspends, so providers may do remote lookups; callers must invoke it from a coroutine.
     */
    suspend fun resolve(identifier: VehicleIdentifier): ProviderResolutionResult
}
