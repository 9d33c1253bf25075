package com.ixnolix.core

/** Datos del fotograma congelado asociado a un DTC. */
data class FreezeFrameData(
    val dtc: String? = null,
    val rpm: Int? = null,
    val speedKph: Int? = null,
    val coolantC: Int? = null,
    val engineLoad: Double? = null,
)
