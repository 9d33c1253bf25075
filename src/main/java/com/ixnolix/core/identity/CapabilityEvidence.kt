/*
 * Records whether one function was available, why, and when it was tested.
 */
package com.ixnolix.core.identity

data class CapabilityEvidence(
    val functionKey: String,
    val isAvailable: Boolean,
    val reason: String,
    val testedAtMillis: Long,
    val ecuAddress: String? = null,
    val adapterModel: String? = null
)
