/*
 * Maps each target ECU to a display name and its CAN request header.
 */
package com.ixnolix.core

enum class TargetEcuModule(val moduleName: String, val canHeader: String) {
    PCM_ENGINE("Motor (PCM/ECM)", "7E0"),
    TCM_TRANSMISSION("Transmisión (TCM)", "7E1"),
    ABS_BRAKES("Frenos (ABS/ESP)", "760"),
    BCM_BODY("Carrocería (BCM)", "726"),
    IPC_CLUSTER("Tablero de Instrumentos (IPC)", "720")
}
