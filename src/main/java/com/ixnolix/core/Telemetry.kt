/*
 * Carries one timestamped engine sample.
 */
package com.ixnolix.core

data class Telemetry(
    val rpm: Int,
    val speedKph: Int,
    val coolantC: Int,
    val voltage: Double,
    val engineLoad: Double? = null,
    val sampledAtMillis: Long,
    val airIntakeCelsius: Double? = null,
) {
    /**
     * The sample's age must be between zero and maxAge. Sampled at 1000, a sample is fresh at 3500
     * but not at 3501 or 999.
     */
    fun isFresh(nowMillis: Long, maxAgeMillis: Long = 2_500): Boolean =
        nowMillis >= sampledAtMillis && nowMillis - sampledAtMillis <= maxAgeMillis
}
