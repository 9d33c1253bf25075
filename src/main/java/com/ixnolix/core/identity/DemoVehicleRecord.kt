package com.ixnolix.core.identity

/**
 * Vehículo demo de laboratorio.
 */
val DEMO_VEHICLE_RECORD: VehicleRecord = VehicleRecord(
    id = "demo-sedan",
    displayName = "Sedán · vehículo demo",
    category = VehicleCategory.PASSENGER_CAR,
    specs = VehicleSpecs(
        make = "Demo Motors",
        model = "Sedán 1.6",
        modelYear = 2024,
        powertrain = PowertrainType.COMBUSTION,
        engineDisplacementLiters = 1.6,
        cylinderCount = 4,
        fuelType = "Gasolina"
    ),
    identifiers = listOf(
        VehicleIdentifier(
            type = IdentifierType.SERIAL_NUMBER,
            rawValue = "DEMO-001-LAB",
            normalizedValue = "DEMO-001-LAB",
            validationStatus = IdentifierValidationStatus.VALID_FULL,
            isComplete = true
        )
    ),
    status = ResolutionStatus.CONFIRMED,
    isDemo = true,
    notes = "Vehículo para simulación y pruebas del laboratorio IXNOLIX."
)
