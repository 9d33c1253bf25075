/*
 * Holds a non-empty list of byte values, each required to be within 0..255 on construction.
 */
package com.ixnolix.core

data class DiagnosticPayload(val bytes: List<Int>, val sourceAddress: String? = null) {
    init {
        require(bytes.isNotEmpty() && bytes.all { it in 0..255 })
    }
}
