/*
 * Lists broad vehicle categories, each with a fixed Spanish display label; UNKNOWN covers a
 * vehicle whose category is not known or was not given.
 */
package com.ixnolix.core.identity

/**
 * Broad vehicle category.
 */
enum class VehicleCategory(val label: String) {
    PASSENGER_CAR("Automóvil / Turismo"),
    SUV_CROSSOVER("SUV / Crossover"),
    PICKUP_TRUCK("Pickup"),
    VAN_LIGHT_COMMERCIAL("Furgoneta / Comercial ligero"),
    HEAVY_TRUCK("Camión pesado"),
    BUS_COACH("Autobús"),
    MOTORCYCLE_POWERSPORTS("Motocicleta / Powersports"),
    TRAILER("Remolque"),
    SPECIAL_EQUIPMENT("Maquinaria / Vehículo especial"),
    UNKNOWN("Desconocida / No especificada")
}
