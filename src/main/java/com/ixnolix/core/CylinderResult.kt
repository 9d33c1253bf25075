/*
 * An immutable record of one cylinder's test: its number, RPM drop and completion flag.
 */
package com.ixnolix.core

data class CylinderResult(
    val cylinder: Int,
    val rpmDrop: Int,
    val completed: Boolean,
)
