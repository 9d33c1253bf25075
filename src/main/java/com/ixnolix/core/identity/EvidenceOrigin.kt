/*
 * Sources of identity evidence: electronic, catalogs, scans, manual entry or cache.
 */
package com.ixnolix.core.identity

enum class EvidenceOrigin {
    ELECTRONIC_ECU,
    NHTSA_VPIC,
    OEM_CATALOG,
    REGIONAL_CATALOG,
    CAMERA_OCR,
    BARCODE_SCAN,
    MANUAL_ENTRY,
    LOCAL_CACHE
}
