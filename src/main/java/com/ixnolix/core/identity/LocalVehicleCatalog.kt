/*
 * Holds an in-memory table of vehicle makes and their models and answers three lookups against it.
 * The catalog map is built once, when the object is first accessed, and is keyed by make name;
 * each make maps to its list of model entries in a fixed order. searchMakes filters make names by
 * a case-insensitive substring, getModels returns a make's whole list by exact key, and findEntry
 * narrows that list to one model by case-insensitive name equality. A caller would pick a make
 * through searchMakes and pass the exact returned string on, because getModels and findEntry match
 * the make case-sensitively.
 */
package com.ixnolix.core.identity

/**
 * Catálogo local de vehículos precargado en memoria.
 */
object LocalVehicleCatalog {

    /**
     * buildMap keeps insertion order, so keys iterate in the order of the put calls, Toyota first
     * and Tesla last, and searchMakes returns them in that order. Each CatalogModelEntry is built
     * positionally: the model name, two years, a powertrain type, two numeric values and a
     * category. Twelve distinct make keys are added, so no put overwrites an earlier one.
     */
    val catalog: Map<String, List<CatalogModelEntry>> = buildMap {
        // Combustion and hybrid variants are separate entries, such as "Corolla" and "Corolla
        // Hybrid". findEntry tells them apart because it compares whole names rather than
        // substrings.
        put("Toyota", listOf(
            CatalogModelEntry("Corolla", 1998, 2026, PowertrainType.COMBUSTION, 4, 1.8, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Corolla Hybrid", 2019, 2026, PowertrainType.HYBRID, 4, 1.8, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Camry", 2002, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("RAV4", 2005, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("RAV4 Hybrid", 2016, 2026, PowertrainType.HYBRID, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Hilux", 2000, 2026, PowertrainType.COMBUSTION, 4, 2.8, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("Tacoma", 2005, 2026, PowertrainType.COMBUSTION, 6, 3.5, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("Prius", 2001, 2026, PowertrainType.HYBRID, 4, 1.8, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Yaris", 2006, 2026, PowertrainType.COMBUSTION, 4, 1.5, VehicleCategory.PASSENGER_CAR)
        ))

        // Make keys are matched exactly by getModels and findEntry, so callers must pass this
        // spelling and capitalization.
        put("Honda", listOf(
            CatalogModelEntry("Civic", 1996, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Accord", 2000, 2026, PowertrainType.COMBUSTION, 4, 2.4, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("CR-V", 2002, 2026, PowertrainType.COMBUSTION, 4, 2.4, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("HR-V", 2016, 2026, PowertrainType.COMBUSTION, 4, 1.8, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Fit", 2006, 2021, PowertrainType.COMBUSTION, 4, 1.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Pilot", 2003, 2026, PowertrainType.COMBUSTION, 6, 3.5, VehicleCategory.SUV_CROSSOVER)
        ))

        // A lookup of "f-150" through findEntry returns only the plain F-150 entry and never
        // "F-150 PowerBoost", since equality ignores case but not extra words.
        put("Ford", listOf(
            CatalogModelEntry("F-150", 1997, 2026, PowertrainType.COMBUSTION, 8, 5.0, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("F-150 PowerBoost", 2021, 2026, PowertrainType.HYBRID, 6, 3.5, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("Mustang", 1995, 2026, PowertrainType.COMBUSTION, 8, 5.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Focus", 1999, 2020, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Escape", 2001, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Explorer", 2002, 2026, PowertrainType.COMBUSTION, 6, 3.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Ranger", 1998, 2026, PowertrainType.COMBUSTION, 4, 2.3, VehicleCategory.PICKUP_TRUCK)
        ))

        // Onix is the only entry in the catalog with 3 as its first numeric value. Every other
        // entry uses 4, 6, 8 or null.
        put("Chevrolet", listOf(
            CatalogModelEntry("Silverado 1500", 1999, 2026, PowertrainType.COMBUSTION, 8, 5.3, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("Cruze", 2011, 2019, PowertrainType.COMBUSTION, 4, 1.4, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Malibu", 2004, 2024, PowertrainType.COMBUSTION, 4, 1.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Equinox", 2005, 2026, PowertrainType.COMBUSTION, 4, 1.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Tahoe", 2000, 2026, PowertrainType.COMBUSTION, 8, 5.3, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Aveo", 2004, 2023, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Onix", 2019, 2026, PowertrainType.COMBUSTION, 3, 1.0, VehicleCategory.PASSENGER_CAR)
        ))

        // Leaf is the first BATTERY_ELECTRIC entry, and, like every BATTERY_ELECTRIC entry, it has
        // null in both numeric positions, so code reading those fields must handle null. Names
        // joined with " / " are single strings: findEntry("Nissan", "Rogue") returns null, and
        // only "Rogue / X-Trail" matches.
        put("Nissan", listOf(
            CatalogModelEntry("Sentra", 1998, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Altima", 2002, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Versa", 2007, 2026, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Rogue / X-Trail", 2008, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Frontier", 1998, 2026, PowertrainType.COMBUSTION, 6, 3.8, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("March / Micra", 2011, 2026, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Leaf", 2011, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.PASSENGER_CAR)
        ))

        // "Jetta / Bora" is one model string, so neither "Jetta" nor "Bora" alone is found by
        // findEntry. ID.4 carries nulls in its numeric positions, as the other battery-electric
        // entries do.
        put("Volkswagen", listOf(
            CatalogModelEntry("Jetta / Bora", 1999, 2026, PowertrainType.COMBUSTION, 4, 1.4, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Golf", 1998, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Tiguan", 2009, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Polo", 2002, 2026, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Passat", 2000, 2024, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Amarok", 2010, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PICKUP_TRUCK),
            CatalogModelEntry("ID.4", 2021, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.SUV_CROSSOVER)
        ))

        // Ioniq 5 is the battery-electric entry for this make, with null numeric values.
        put("Hyundai", listOf(
            CatalogModelEntry("Elantra", 2001, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Tucson", 2005, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Accent", 2000, 2024, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Santa Fe", 2001, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Ioniq 5", 2022, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.SUV_CROSSOVER)
        ))

        put("Kia", listOf(
            CatalogModelEntry("Forte / Cerato", 2009, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Sportage", 2005, 2026, PowertrainType.COMBUSTION, 4, 2.4, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Rio", 2001, 2024, PowertrainType.COMBUSTION, 4, 1.6, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Sorento", 2003, 2026, PowertrainType.COMBUSTION, 6, 3.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("EV6", 2022, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.SUV_CROSSOVER)
        ))

        put("Mazda", listOf(
            CatalogModelEntry("Mazda 3", 2004, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Mazda 6", 2003, 2021, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("CX-5", 2013, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("CX-30", 2020, 2026, PowertrainType.COMBUSTION, 4, 2.5, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("MX-5 Miata", 1999, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR)
        ))

        // Model strings here include trim lists in parentheses, so findEntry needs the full text,
        // for example "Serie 3 (320i / 328i / 330i)"; "Serie 3" alone returns null.
        put("BMW", listOf(
            CatalogModelEntry("Serie 3 (320i / 328i / 330i)", 1998, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Serie 5 (528i / 530i / 540i)", 2000, 2026, PowertrainType.COMBUSTION, 6, 3.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("X3", 2004, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("X5", 2000, 2026, PowertrainType.COMBUSTION, 6, 3.0, VehicleCategory.SUV_CROSSOVER)
        ))

        // As with the BMW entries, the parenthesised trims are part of the model name that
        // findEntry compares.
        put("Mercedes-Benz", listOf(
            CatalogModelEntry("Clase C (C200 / C250 / C300)", 2000, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Clase E (E300 / E350)", 2000, 2026, PowertrainType.COMBUSTION, 6, 3.5, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("GLC", 2016, 2026, PowertrainType.COMBUSTION, 4, 2.0, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("GLE", 2015, 2026, PowertrainType.COMBUSTION, 6, 3.0, VehicleCategory.SUV_CROSSOVER)
        ))

        // All four entries for this make are BATTERY_ELECTRIC with both numeric values null.
        put("Tesla", listOf(
            CatalogModelEntry("Model 3", 2017, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Model Y", 2020, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.SUV_CROSSOVER),
            CatalogModelEntry("Model S", 2012, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.PASSENGER_CAR),
            CatalogModelEntry("Model X", 2015, 2026, PowertrainType.BATTERY_ELECTRIC, null, null, VehicleCategory.SUV_CROSSOVER)
        ))
    }

    /**
     * Busca marcas que contengan el texto indicado (case-insensitive).
     */
    fun searchMakes(query: String = ""): List<String> {
        // Trimming before lowercasing lets padded input still match: "  MA " becomes "ma", which
        // matches only Mazda. lowercase() is locale-invariant, so results don't depend on the
        // device locale.
        val normalized = query.trim().lowercase()
        // A blank or whitespace-only query, including the default empty string, returns every make
        // as a new list in insertion order.
        if (normalized.isEmpty()) return catalog.keys.toList()
        // Substring test on lowercased keys: "o" yields Toyota, Honda, Ford, Chevrolet and
        // Volkswagen. A query that matches no make returns an empty list, not null.
        return catalog.keys.filter { it.lowercase().contains(normalized) }
    }

    /**
     * Obtiene todos los modelos de una marca (case-sensitive).
     */
    fun getModels(make: String): List<CatalogModelEntry> {
        // Case-sensitive key lookup: getModels("toyota") returns an empty list, the same result as
        // for an unknown make, so callers cannot tell the two apart.
        return catalog[make] ?: emptyList()
    }

    /**
     * Busca un modelo específico por marca+modelo (case-insensitive).
     */
    fun findEntry(make: String, model: String): CatalogModelEntry? {
        // The make is looked up case-sensitively, so findEntry("toyota", "Corolla") is null, while
        // findEntry("Toyota", "corolla") returns the Corolla entry and not Corolla Hybrid. find
        // returns the first match, and since model names within a make are distinct, at most one
        // entry can match.
        return catalog[make]?.find { it.model.equals(model, ignoreCase = true) }
    }
}
