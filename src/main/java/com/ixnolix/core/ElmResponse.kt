/*
 * A parsed adapter response: its decoded payloads and non-error notices, in line order.
 */
package com.ixnolix.core

data class ElmResponse(
    val payloads: List<DiagnosticPayload>,
    val notices: List<String>,
)
