/*
 * Immutable record of one named safety condition, whether it passed, and its detail text.
 */
package com.ixnolix.core

data class SafetyCheck(
    val id: String,
    val label: String,
    val passed: Boolean,
    val detail: String,
)
