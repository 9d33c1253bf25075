/*
 * Records an adapter's name and connection type, plus optional firmware, tested protocols and
 * known constraints.
 */
package com.ixnolix.core.identity

data class AdapterCapabilities(
    val deviceName: String,
    val connectionType: String,
    val observedFirmware: String? = null,
    val testedProtocols: List<String> = emptyList(),
    val knownConstraints: List<String> = emptyList()
)
