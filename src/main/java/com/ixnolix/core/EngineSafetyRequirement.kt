package com.ixnolix.core

/** Estado del motor que debe cumplirse antes de habilitar una prueba activa. */
enum class EngineSafetyRequirement(val label: String, val description: String) {
    /**
     * Each entry carries a display label and a description of the engine state required.
     */
    KOEO(
        "Contacto puesto · Motor apagado (KOEO)",
        "Llave en ON pero motor detenido (0 RPM). Imprescindible para pruebas eléctricas.",
    ),
    KOER(
        "Motor encendido · Ralentí (KOER)",
        "Motor en marcha y en ralentí estable. Requerido para corte de cilindros y balance.",
    ),
    /**
     * Allows engine on or off, but the vehicle must be stopped at 0 km/h.
     */
    ANY(
        "Cualquier estado detenido",
        "Vehículo detenido a 0 km/h, con motor encendido o apagado.",
    ),
}
