/*
 * Builds five fixed checks for the simulated vehicle. It uses its own ranges for idle rpm, coolant
 * temperature and voltage, with no actuator-specific engine rule as in ActuatorSafetyGuard.
 */
package com.ixnolix.core

object DemoSafetyPolicy {
    fun evaluate(telemetry: Telemetry?, nowMillis: Long): List<SafetyCheck> {
        // The == true comparison turns a null sample into false; freshness uses the default window
        // of isFresh.
        val fresh = telemetry?.isFresh(nowMillis) == true
        // The detail texts are fixed and do not change with pass or fail.
        return listOf(
            SafetyCheck("fresh", "Datos recientes", fresh, "Muestra de hasta 2.5 s"),
            SafetyCheck("stationary", "Vehículo detenido", telemetry?.speedKph == 0, "0 km/h en simulación"),
            SafetyCheck(
                "idle",
                "Motor en ralentí",
                telemetry != null && telemetry.rpm in 650..1100,
                "650–1,100 rpm de demo",
            ),
            SafetyCheck(
                "coolant",
                "Temperatura estable",
                telemetry != null && telemetry.coolantC in 75..105,
                "75–105 °C de demo",
            ),
            SafetyCheck(
                "voltage",
                "Alimentación estable",
                telemetry != null && telemetry.voltage in 12.0..15.0,
                "12–15 V de demo",
            ),
        )
    }
}
