package com.ixnolix.core

/**
 * Monitors defaulting to null are unknown; the always-present ones default to ready.
 */
data class MonitorStatus(
    val milActive: Boolean,
    val dtcCount: Int,
    val misfireReady: Boolean = true,
    val fuelSystemReady: Boolean = true,
    val componentReady: Boolean = true,
    val catalystReady: Boolean? = null,
    val evaporativeReady: Boolean? = null,
    val o2SensorReady: Boolean? = null,
    val egrReady: Boolean? = null,
)
