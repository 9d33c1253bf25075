/*
 * An immutable snapshot of a running cylinder test's timing, progress and baseline RPM.
 */
package com.ixnolix.core

data class CylinderTest(
    val cylinder: Int,
    val remainingSeconds: Int,
    val progress: Float,
    val startedAtMillis: Long,
    val deadlineMillis: Long,
    val baselineRpm: Int,
)
