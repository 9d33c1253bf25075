/*
 * Names two ways DTC data may be encoded: CAN_WITH_COUNT and LEGACY_PAIRS.
 */
package com.ixnolix.core

enum class DtcEncoding {
    CAN_WITH_COUNT,
    LEGACY_PAIRS,
}
