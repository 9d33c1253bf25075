/*
 * Holds the malfunction indicator state and trouble code count with per-monitor completion flags;
 * nullable flags default to null, the rest to true.
 */
package com.ixnolix.core

data class MonitorStatus(
    val milOn: Boolean,
    val dtcCount: Int,
    val misfireComplete: Boolean = true,
    val fuelSystemComplete: Boolean = true,
    val componentComplete: Boolean = true,
    val catalystComplete: Boolean? = null,
    val evaporativeComplete: Boolean? = null,
    val oxygenSensorComplete: Boolean? = null,
    val egrComplete: Boolean? = null,
)
