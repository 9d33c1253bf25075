/*
 * Immutable timeline entry; SessionController gives each one an increasing id.
 */
package com.ixnolix.core

data class SessionEvent(
    val id: Long,
    val text: String,
    val level: EventLevel,
)
