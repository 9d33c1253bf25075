/*
 * An immutable record of one trouble code with its text, severity and status.
 */
package com.ixnolix.core

data class DiagnosticFault(
    val code: String,
    val title: String,
    val description: String,
    val severity: FaultSeverity,
    val status: String,
)
