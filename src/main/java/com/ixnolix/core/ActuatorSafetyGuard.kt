/*
 * Turns a telemetry sample into a list of labelled pass/fail safety checks that gate running an
 * actuator, and canExecute then reduces that list to a single yes or no, so evaluate is called
 * first and its output is passed on. Three checks are always added (connection freshness, zero
 * speed and battery voltage), plus one engine-state check chosen by the actuator's
 * safetyRequirement. A null telemetry fails every check, and each check carries a detail text to
 * show the user.
 */
package com.ixnolix.core

object ActuatorSafetyGuard {
    fun evaluate(
        actuator: ActuatorDefinition,
        telemetry: Telemetry?,
        isRealVehicle: Boolean,
        nowMillis: Long,
    ): List<SafetyCheck> {
        val checks = mutableListOf<SafetyCheck>()

        // 1. ¿Hay conexión activa y datos frescos?
        val isConnected = telemetry != null && (!isRealVehicle || telemetry.isFresh(nowMillis, TELEMETRY_FRESHNESS_MS))
        checks.add(SafetyCheck(
            id = "telemetry_fresh",
            label = "Enlace telemétrico activo",
            passed = isConnected,
            detail = if (isConnected) "Comunicación OBD-II en tiempo real" else "Sin datos telemétricos recientes",
        ))

        // 2. ¿Velocidad exactamente 0 km/h?
        val isSpeedZero = telemetry != null && telemetry.speedKph == 0
        checks.add(SafetyCheck(
            id = "speed_zero",
            label = "Vehículo completamente detenido",
            passed = isSpeedZero,
            detail = if (isSpeedZero) "Velocidad: 0 km/h (Seguro)" else "El vehículo debe estar estacionado a 0 km/h",
        ))

        // 3. ¿Voltaje estable? (>= 11.5 V)
        val isVoltageSafe = telemetry != null && telemetry.voltage >= 11.5
        checks.add(SafetyCheck(
            id = "battery_voltage",
            label = "Alimentación de batería suficiente",
            passed = isVoltageSafe,
            detail = if (isVoltageSafe) "Tensión estable (${telemetry?.let { "%.1f V".format(it.voltage) }})" else "Batería baja (${telemetry?.let { "%.1f V".format(it.voltage) } ?: "-- V"}). Requiere mínimo 11.5 V para no colapsar ECUs.",
        ))

        // 4. Requerimientos de motor específicos del actuador
        when (actuator.safetyRequirement) {
            EngineSafetyRequirement.KOEO -> {
                // Anything below 150 rpm counts as off: 149 passes and 150 fails.
                val isEngineOff = telemetry != null && telemetry.rpm < 150
                checks.add(SafetyCheck(
                    id = "engine_koeo",
                    label = "Motor detenido (Llave en ON / 0 RPM)",
                    passed = isEngineOff,
                    detail = if (isEngineOff) "Motor apagado con ignición lista" else "Motor en marcha (${telemetry?.rpm ?: 0} RPM). ¡Apaga el motor pero deja la llave en contacto!",
                ))
            }
            EngineSafetyRequirement.KOER -> {
                // The range is inclusive: 500 and 2500 pass, while 2501 fails.
                val isEngineIdle = telemetry != null && telemetry.rpm in 500..2500
                checks.add(SafetyCheck(
                    id = "engine_koer",
                    label = "Motor en marcha en ralentí (KOER)",
                    passed = isEngineIdle,
                    detail = if (isEngineIdle) "Ralentí detectado (${telemetry?.rpm} RPM)" else "Se requiere motor encendido y en ralentí estable",
                ))
            }
            EngineSafetyRequirement.ANY -> {
                // No restricción de motor
            }
        }

        return checks
    }

    /**
     * An empty list yields false rather than the vacuous true of all(), so execution is never
     * allowed without checks.
     */
    fun canExecute(checks: List<SafetyCheck>): Boolean {
        return checks.isNotEmpty() && checks.all { it.passed }
    }

    private const val TELEMETRY_FRESHNESS_MS = 3500L
}
