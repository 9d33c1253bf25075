/*
 * Defines the two severity levels a fault can be given.
 */
package com.ixnolix.core

enum class FaultSeverity {
    INFO,
    WARNING,
}
