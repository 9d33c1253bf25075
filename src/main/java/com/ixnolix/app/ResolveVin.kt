/*
 * Validates the VIN text, then hands the validation result, whatever it is, to the model's
 * vpicProvider to resolve.
 */
package com.ixnolix.app

import com.ixnolix.core.identity.ProviderResolutionResult
import com.ixnolix.core.identity.VinValidator

internal suspend fun resolveVin(
    model: IxnolixViewModel,
    vin: String,
): ProviderResolutionResult =
    model.vpicProvider.resolve(VinValidator.validate(vin))
