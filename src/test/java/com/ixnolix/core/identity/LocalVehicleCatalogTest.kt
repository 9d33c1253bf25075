/*
 * Checks LocalVehicleCatalog lookups. Make search is a trimmed substring match that ignores case,
 * while getModels and findEntry need the exact make and accept the model in any case.
 */
package com.ixnolix.core.identity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class LocalVehicleCatalogTest {
    @Test
    fun suggestsMakesAndModels() {
        assertEquals(listOf("Ford"), LocalVehicleCatalog.searchMakes(" FORD "))
        assertEquals(listOf("Mercedes-Benz"), LocalVehicleCatalog.searchMakes("benz"))
        val all = LocalVehicleCatalog.searchMakes()
        // With no query, all 12 makes are returned with Toyota first.
        assertEquals(12, all.size)
        assertEquals("Toyota", all.first())
        val rav4 = LocalVehicleCatalog.findEntry("Toyota", "rav4 hybrid")!!
        assertEquals(PowertrainType.HYBRID, rav4.powertrain)
        assertEquals(2016, rav4.yearStart)
    }

    @Test
    fun makeLookupIsExactAndModelAliasesStayCombined() {
        assertTrue(LocalVehicleCatalog.getModels("tesla").isEmpty())
        val tesla = LocalVehicleCatalog.getModels("Tesla")
        assertTrue(tesla.all { it.powertrain == PowertrainType.BATTERY_ELECTRIC && it.cylinderCount == null })
        assertNull(LocalVehicleCatalog.findEntry("toyota", "Corolla"))
        assertNull(LocalVehicleCatalog.findEntry("Nissan", "Rogue"))
        // Combined model names match only when given whole.
        assertEquals(VehicleCategory.SUV_CROSSOVER, LocalVehicleCatalog.findEntry("Nissan", "Rogue / X-Trail")!!.category)
    }
}
