/*
 * Tests VpicIdentityProvider and VpicDecoder. The provider sends a VIN to the NHTSA vPIC
 * DecodeVinValues endpoint through an HttpFetcher, and the decoder turns the JSON reply into a
 * candidate vehicle with per-field evidences. Successful and partial decodes are cached, and a
 * cached success returns LOCAL_CACHE evidences. Not-found replies and network or parse failures
 * are not cached, and identifiers the service does not cover are answered without a request.
 */
package com.ixnolix.core.identity.vpic

import com.ixnolix.core.identity.ChassisValidator
import com.ixnolix.core.identity.EvidenceOrigin
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.ProviderResolutionResult
import com.ixnolix.core.identity.VinValidator
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

class VpicIdentityProviderTest {
    private val vin = VinValidator.validate("1HGCM82633A004352")

    /**
     * Records each requested URL and returns body, or throws IOException while body is null, so
     * one fake can switch between online and offline mid-test.
     */
    private class FakeFetcher(var body: String? = null) : HttpFetcher {
        val urls = mutableListOf<String>()
        override suspend fun fetch(url: String, timeoutMillis: Int): String {
            urls += url
            return body ?: throw IOException("sin red")
        }
    }

    /**
     * Builds a reply with one result. extra is appended inside that result, so a repeated key
     * takes the later value, as the mapping test shows.
     */
    private fun response(errorCode: String = "0", make: String = "HONDA", extra: String = "") =
        """{"Count":136,"Results":[{"ErrorCode":"$errorCode","ErrorText":"$errorCode - texto","Make":"$make","Model":"Accord",
        "ModelYear":"2003","VehicleType":"PASSENGER CAR","FuelTypePrimary":"Gasoline","DisplacementL":"3.0",
        "EngineCylinders":"6","PlantCountry":"UNITED STATES (USA)","Series":"","BodyClass":"Coupe"$extra}]}"""

    @Test
    fun decodesVinThroughFetcherAndServesRepeatFromCache() = runBlocking {
        val fetcher = FakeFetcher(response())
        val provider = VpicIdentityProvider(fetcher, InMemoryVpicCache())
        val first = provider.resolve(vin) as ProviderResolutionResult.Success
        assertEquals(listOf("https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValues/1HGCM82633A004352?format=json"), fetcher.urls)
        with(first.candidate) {
            assertEquals("HONDA" to "Accord", make to model)
            assertEquals(2003, modelYear)
            assertEquals("Coupe", variant)
            // With no ElectrificationLevel the powertrain is COMBUSTION. Series is empty, so
            // BodyClass gives the variant, and the engine text joins displacement, cylinders and
            // fuel.
            assertEquals(PowertrainType.COMBUSTION, powertrain)
            assertEquals("3.0L · 6 cil · Gasoline", engineDescription)
            assertEquals(listOf("marca", "modelo", "año_modelo", "propulsión"), matchingFields)
        }
        // Nine evidences come back, all tagged NHTSA_VPIC on the first decode.
        assertEquals(9, first.evidences.size)
        assertTrue(first.evidences.all { it.origin == EvidenceOrigin.NHTSA_VPIC })

        val cached = provider.resolve(vin) as ProviderResolutionResult.Success
        // The repeat is answered from cache, since no second URL is fetched.
        assertEquals(1, fetcher.urls.size)
        assertTrue(cached.evidences.all { it.origin == EvidenceOrigin.LOCAL_CACHE })
    }

    @Test
    fun notFoundAndFailuresAreNotCached() = runBlocking {
        // ErrorCode 11 with an empty make is NotFound. A thrown IOException or a non-JSON body is
        // ServiceUnavailable, carrying the error text.
        val fetcher = FakeFetcher(response(errorCode = "11", make = ""))
        val provider = VpicIdentityProvider(fetcher)
        assertTrue(provider.resolve(vin) is ProviderResolutionResult.NotFound)
        fetcher.body = null
        val offline = provider.resolve(vin) as ProviderResolutionResult.ServiceUnavailable
        assertTrue(offline.error.contains("sin red"))
        fetcher.body = "<html>"
        assertTrue(provider.resolve(vin) is ProviderResolutionResult.ServiceUnavailable)
        // Three fetches for three calls show that none of these outcomes was cached.
        assertEquals(3, fetcher.urls.size)
        // A chassis number is out of coverage and a two-character VIN is not found, both without a
        // fetch.
        assertTrue(provider.resolve(ChassisValidator.validate("JZA80-1004956")) is ProviderResolutionResult.OutOfCoverage)
        assertTrue(provider.resolve(VinValidator.validate("1H")) is ProviderResolutionResult.NotFound)
        assertEquals(3, fetcher.urls.size)
    }

    @Test
    fun warningCodesGivePartialMatchWhichIsCached() = runBlocking {
        // An ErrorCode list of 0,7 yields PartialMatch, and that result is cached.
        val fetcher = FakeFetcher(response(errorCode = "0,7"))
        val provider = VpicIdentityProvider(fetcher)
        val partial = provider.resolve(vin) as ProviderResolutionResult.PartialMatch
        assertEquals("HONDA", partial.candidates.single().make)
        assertTrue(provider.resolve(vin) is ProviderResolutionResult.PartialMatch)
        assertEquals(1, fetcher.urls.size)
    }

    @Test
    fun mapsElectrificationAndVehicleType() {
        fun decode(extra: String) = VpicDecoder.decodeResponse(response(extra = extra), "X") as ProviderResolutionResult.Success
        fun powertrain(level: String) = decode(""","ElectrificationLevel":"$level"""").candidate.powertrain
        // The ElectrificationLevel text selects BEV, PHEV or hybrid. An MPV vehicle type maps to
        // SUV_CROSSOVER, and an empty Results array is NotFound.
        assertEquals(PowertrainType.BATTERY_ELECTRIC, powertrain("BEV (Battery Electric Vehicle)"))
        assertEquals(PowertrainType.PLUG_IN_HYBRID, powertrain("PHEV (Plug-in Hybrid Electric Vehicle)"))
        assertEquals(PowertrainType.HYBRID, powertrain("HEV (Strong Hybrid)"))
        val mpv = decode(""","VehicleType":"MULTIPURPOSE PASSENGER VEHICLE (MPV)"""").evidences.single { it.fieldName == "category" }
        assertEquals("SUV_CROSSOVER", mpv.observedValue)
        assertTrue(VpicDecoder.decodeResponse("""{"Results":[]}""", "X") is ProviderResolutionResult.NotFound)
    }
}
