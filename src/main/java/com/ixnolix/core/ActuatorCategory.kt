/*
 * Groups actuators into four sections, each carrying a Spanish display label.
 */
package com.ixnolix.core

enum class ActuatorCategory(val displayName: String) {
    POWERTRAIN("Motor y Enfriamiento"),
    CYLINDERS("Inyección y Cilindros"),
    COMFORT_BCM("Carrocería y Tablero"),
    SERVICE_ROUTINES("Servicio y Adaptaciones")
}
