/*
 * Identity data reported by one vehicle module at a source address; every other field is optional.
 */
package com.ixnolix.core.identity

data class EcuIdentity(
    val moduleName: String,
    val sourceAddress: String,
    val reportedVin: String? = null,
    val hardwareNumber: String? = null,
    val softwareNumber: String? = null,
    val calibrationId: String? = null,
    val protocolObserved: String? = null
)
