package com.ixnolix.core.identity

/**
 * Especificaciones técnicas del vehículo. Cada campo es nullable: si el dato no se conoce,
 * queda nulo.
 *
 * @property variant           Código de carrocería/tipo entregado por el fabricante.
 * @property manufactureYear   Año de fabricación, si se conoce.
 * @property firstRegistrationYear Año de primer registro (de uso), si se conoce.
 */
data class VehicleSpecs(
    val make: String? = null,
    val model: String? = null,
    val variant: String? = null,
    val modelYear: Int? = null,
    val manufactureYear: Int? = null,
    val firstRegistrationYear: Int? = null,
    val marketRegion: String? = null,
    val powertrain: PowertrainType = PowertrainType.UNKNOWN,
    val engineDisplacementLiters: Double? = null,
    val cylinderCount: Int? = null,
    val fuelType: String? = null,
    val transmission: String? = null,
    val bodyStyle: String? = null,
    /** Campos adicionales decodificados, por nombre. */
    val rawExtraFields: Map<String, String> = emptyMap(),
)
