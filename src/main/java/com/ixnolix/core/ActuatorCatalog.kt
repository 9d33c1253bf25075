/*
 * Holds a fixed set of ActuatorDefinition values, each pairing a start hex string with a stop hex
 * string, a target module, a safety requirement and an expected run time. Named entries are
 * declared as properties, while cylinder cut tests are built by a factory from the cylinder
 * number. ALL_ACTUATORS gathers them into one ordered list of thirteen entries: five powertrain
 * outputs, four cylinder tests, two body controls and two service routines.
 */
package com.ixnolix.core

/**
 * Catálogo estático de todos los componentes controlables disponibles en el sistema OBD2/UDS.
 */
object ActuatorCatalog {

    /**
     * Derives the id, texts and both byte strings from the cylinder number, so each call builds a
     * new definition; which cylinders exist is decided by the caller, as ALL_ACTUATORS does for 1
     * to 4.
     */
    fun createCylinderTest(cylinderNumber: Int): ActuatorDefinition {
        // Renders the number as at least two uppercase hex digits: 1 gives 01 and 10 gives a,
        // padded to 0A. Values above 255 give three or more digits, e.g. 256 gives 100, which
        // lengthens both byte strings, so the number is expected to fit in one byte.
        val cylinderHex = cylinderNumber.toString(16).padStart(2, '0').uppercase()
        // Start and stop share the 2F02 prefix and the cylinder byte and differ only in the last
        // byte, e.g. cylinder 3 yields 2F020303 to start and 2F020300 to stop.
        return ActuatorDefinition(
            id = "cylinder_kill_$cylinderNumber",
            name = "Corte Inyector · Cilindro $cylinderNumber",
            category = ActuatorCategory.CYLINDERS,
            description = "Desactiva momentáneamente el inyector del cilindro $cylinderNumber para medir la caída de RPM y balance de combustión.",
            targetEcu = TargetEcuModule.PCM_ENGINE,
            safetyRequirement = EngineSafetyRequirement.KOER,
            commandCodeBytes = "2F02${cylinderHex}03",
            stopCodeBytes = "2F02${cylinderHex}00",
            expectedSeconds = 5,
            protocolNotes = "UDS Service 0x2F (Cylinder Cut)"
        )
    }

    // --- Powertrain & Cooling Outputs (5) ---
    val RADIATOR_FAN_LOW = ActuatorDefinition(
        id = "fan_low",
        name = "Electroventilador · Velocidad Baja",
        category = ActuatorCategory.POWERTRAIN,
        description = "Fuerza el encendido del relé del ventilador de enfriamiento en velocidad baja para verificar circuito, fusible y relé.",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "2F010103",
        stopCodeBytes = "2F010100",
        expectedSeconds = 6,
        protocolNotes = "UDS Service 0x2F (IO Control)"
    )

    /**
     * Identical to the low-speed fan except for the third byte, 02 instead of 01, in both strings.
     */
    val RADIATOR_FAN_HIGH = ActuatorDefinition(
        id = "fan_high",
        name = "Electroventilador · Velocidad Alta",
        category = ActuatorCategory.POWERTRAIN,
        description = "Fuerza el encendido del ventilador principal a máxima potencia para descartar recalentamientos por fallo de mando.",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "2F010203",
        stopCodeBytes = "2F010200",
        expectedSeconds = 6,
        protocolNotes = "UDS Service 0x2F (IO Control)"
    )

    /**
     * Shares the 2F01 prefix with the fan and A/C entries; only the third byte, 10 here, sets it
     * apart from them.
     */
    val FUEL_PUMP_RELAY = ActuatorDefinition(
        id = "fuel_pump",
        name = "Bomba de Gasolina (Relé Principal)",
        category = ActuatorCategory.POWERTRAIN,
        description = "Activa el relé de la bomba de combustible para cebar el riel y comprobar caudal y presión sin dar marcha.",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "2F011003",
        stopCodeBytes = "2F011000",
        expectedSeconds = 5,
        protocolNotes = "UDS Service 0x2F (IO Control)"
    )

    val AC_COMPRESSOR_CLUTCH = ActuatorDefinition(
        id = "ac_clutch",
        name = "Embrague Compresor A/C",
        category = ActuatorCategory.POWERTRAIN,
        description = "Acopla el electroimán del compresor de aire acondicionado para verificar la bobina y el relé de clima.",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "2F012003",
        stopCodeBytes = "2F012000",
        expectedSeconds = 5,
        protocolNotes = "UDS Service 0x2F (IO Control)"
    )

    /**
     * Unlike the 2F entries this is a six-byte Mode 08 string, and start and stop differ in the
     * second byte (01 vs 00) rather than the last.
     */
    val EVAP_PURGE_VALVE = ActuatorDefinition(
        id = "evap_purge",
        name = "Solenoide Purga EVAP (Canister)",
        category = ActuatorCategory.POWERTRAIN,
        description = "Cicla la válvula de purga de gases del tanque de combustible. Compatible con SAE J1979 Modo 08.",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "080100000000",
        stopCodeBytes = "080000000000",
        expectedSeconds = 6,
        protocolNotes = "OBD-II Mode 08 (System Control)"
    )

    // --- Full catalog, including four cylinder balance tests ---
    val ALL_ACTUATORS: List<ActuatorDefinition> by lazy {
        // Built lazily because GAUGE_SWEEP, HORN_TEST, THROTTLE_RELEARN and OIL_SERVICE_RESET are
        // declared further down; object properties initialize in source order, so an eager list
        // would capture null for those four. The list keeps this insertion order.
        listOf(
            RADIATOR_FAN_LOW,
            RADIATOR_FAN_HIGH,
            FUEL_PUMP_RELAY,
            AC_COMPRESSOR_CLUTCH,
            EVAP_PURGE_VALVE,
            
            // Cylinder tests
            createCylinderTest(1),
            createCylinderTest(2),
            createCylinderTest(3),
            createCylinderTest(4),
            
            // Cluster & Body Controls
            GAUGE_SWEEP,
            HORN_TEST,
            
            // Service Routines
            THROTTLE_RELEARN,
            OIL_SERVICE_RESET
        )
    }

    // --- Body & Display Controls (2) ---
    val GAUGE_SWEEP = ActuatorDefinition(
        id = "gauge_sweep",
        name = "Barrido de Agujas del Tablero (Sweep)",
        category = ActuatorCategory.COMFORT_BCM,
        description = "Mueve las agujas de velocímetro y tacómetro al 100% y enciende todos los testigos luminosos para probar el cuadro.",
        targetEcu = TargetEcuModule.IPC_CLUSTER,
        safetyRequirement = EngineSafetyRequirement.ANY,
        commandCodeBytes = "2FF00103",
        stopCodeBytes = "2FF00100",
        expectedSeconds = 5,
        protocolNotes = "UDS Service 0x2F (Cluster Test)"
    )

    /**
     * Targets the body module and accepts any engine state; its expectedSeconds of 2 covers the
     * 1.5 seconds named in the description.
     */
    val HORN_TEST = ActuatorDefinition(
        id = "horn_test",
        name = "Prueba de Claxon / Bocina",
        category = ActuatorCategory.COMFORT_BCM,
        description = "Acciona el relé de la bocina a través del módulo de carrocería (BCM) durante 1.5 segundos.",
        targetEcu = TargetEcuModule.BCM_BODY,
        safetyRequirement = EngineSafetyRequirement.ANY,
        commandCodeBytes = "2F200103",
        stopCodeBytes = "2F200100",
        expectedSeconds = 2,
        protocolNotes = "UDS Service 0x2F (BCM Control)"
    )

    // --- Core Service Routines (2) ---
    val THROTTLE_RELEARN = ActuatorDefinition(
        id = "throttle_relearn",
        name = "Reaprendizaje de Mariposa / Ralentí (TPS)",
        category = ActuatorCategory.SERVICE_ROUTINES,
        description = "Rutina de calibración electrónica de topes de la mariposa de admisión (elimina ralentí inestable tras limpieza).",
        targetEcu = TargetEcuModule.PCM_ENGINE,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "31010201",
        stopCodeBytes = "31020201",
        expectedSeconds = 8,
        protocolNotes = "UDS Service 0x31 (Routine Control)"
    )

    /**
     * As with the throttle relearn, start and stop differ in the second byte (3101 vs 3102), while
     * the trailing bytes, 0201 there and 0202 here, appear in both strings.
     */
    val OIL_SERVICE_RESET = ActuatorDefinition(
        id = "oil_reset",
        name = "Reinicio de Servicio / Cambio de Aceite",
        category = ActuatorCategory.SERVICE_ROUTINES,
        description = "Envía la orden de reinicio del intervalo de mantenimiento y vida útil de aceite a la ECU / Tablero.",
        targetEcu = TargetEcuModule.IPC_CLUSTER,
        safetyRequirement = EngineSafetyRequirement.KOEO,
        commandCodeBytes = "31010202",
        stopCodeBytes = "31020202",
        expectedSeconds = 5,
        protocolNotes = "UDS Service 0x31 (Routine Control)"
    )
}
