package com.ixnolix.stubs.vpic

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger

/**
 * A stand-in for NHTSA's vPIC DecodeVinValues endpoint, served on this machine (127.0.0.1).
 *
 * It decodes the VIN itself from the small tables below: the WMI (positions 1-3) gives make and
 * plant country, a few VDS patterns (positions 4-8) give model, vehicle type, fuel, cylinders and
 * displacement, position 10 gives the model year, and position 9 is checked as the ISO 3779 check
 * digit, the same way VinValidator computes it. The reply has the JSON shape that VpicDecoder
 * reads; an unknown WMI gets vPIC's answer for an unregistered manufacturer (no make).
 * Point the provider's base address at [baseUrl]; [requestCount] counts every request received.
 */
class VpicStubServer(private val requestedPort: Int = 0) {
    private val requests = AtomicInteger()
    private var server: HttpServer? = null

    /** Number of HTTP requests received since construction, on any path. */
    val requestCount: Int get() = requests.get()

    /** The bound port; only valid while started. */
    val port: Int get() = server?.address?.port ?: error("VpicStubServer not started")

    /** Base address to put in place of https://vpic.nhtsa.dot.gov (no trailing slash). */
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): VpicStubServer {
        check(server == null) { "VpicStubServer already started" }
        // The root context is used so that every request, on any path, is counted.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", requestedPort), 0).apply {
            createContext("/") { exchange -> handle(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        requests.incrementAndGet()
        val path = exchange.requestURI.path
        // Only the path is read: the query string is ignored, so format=xml or csv and a modelyear
        // parameter change nothing and the reply is always JSON, whereas vPIC answers in the
        // format asked for.
        val vin = path.removePrefix(DECODE_PATH).trim()
        val (status, body) = if (path.startsWith(DECODE_PATH) && vin.isNotEmpty() && '/' !in vin) {
            200 to decodeVinValues(vin.uppercase())
        } else {
            404 to "Not found: $path"
        }
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", if (status == 200) "application/json; charset=utf-8" else "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private class Maker(val make: String, val plantCountry: String)

    private class ModelPattern(
        val wmi: String,
        val vds: Regex, // matched against positions 4-8
        val model: String,
        val vehicleType: String,
        val bodyClass: String,
        val fuel: String,
        val cylinders: String,
        val displacementL: String,
        val electrificationLevel: String = ""
    )

    companion object {
        const val DEFAULT_PORT = 8089
        private const val DECODE_PATH = "/api/vehicles/DecodeVinValues/"

        private val MAKERS = mapOf(
            "3VW" to Maker("VOLKSWAGEN", "MEXICO"),
            "1HG" to Maker("HONDA", "UNITED STATES (USA)"),
            "3N1" to Maker("NISSAN", "MEXICO"),
            "JTD" to Maker("TOYOTA", "JAPAN"),
            "1FA" to Maker("FORD", "UNITED STATES (USA)"),
            "1FT" to Maker("FORD", "UNITED STATES (USA)"),
            "5YJ" to Maker("TESLA", "UNITED STATES (USA)")
        )

        private const val CAR = "PASSENGER CAR"
        private const val SEDAN = "Sedan/Saloon"
        private const val GASOLINE = "Gasoline"

        // The first matching pattern wins, so more specific patterns go first.
        private val MODELS = listOf(
            ModelPattern("3VW", Regex("...AJ"), "Jetta", CAR, SEDAN, GASOLINE, "4", "2.0"),
            ModelPattern("3VW", Regex("...BU"), "Jetta", CAR, SEDAN, GASOLINE, "4", "1.4"),
            ModelPattern("3VW", Regex("...AU"), "Golf", CAR, "Hatchback/Liftback/Notchback", GASOLINE, "4", "1.4"),
            ModelPattern("1HG", Regex("CM8.."), "Accord", CAR, SEDAN, GASOLINE, "4", "2.4"),
            ModelPattern("1HG", Regex("CV1.."), "Accord", CAR, SEDAN, GASOLINE, "4", "1.5"),
            ModelPattern("3N1", Regex("CN7.."), "Versa", CAR, SEDAN, GASOLINE, "4", "1.6"),
            ModelPattern("3N1", Regex("AB7.."), "Sentra", CAR, SEDAN, GASOLINE, "4", "1.8"),
            ModelPattern("3N1", Regex("CK3.."), "March", CAR, "Hatchback/Liftback/Notchback", GASOLINE, "4", "1.6"),
            ModelPattern("JTD", Regex("KN3D."), "Prius", CAR, "Hatchback/Liftback/Notchback", GASOLINE, "4", "1.8", "Strong HEV (Hybrid Electric Vehicle)"),
            ModelPattern("1FA", Regex("6P8CF"), "Mustang", CAR, "Coupe", GASOLINE, "8", "5.0"),
            ModelPattern("1FA", Regex("6P8.."), "Mustang", CAR, "Coupe", GASOLINE, "4", "2.3"),
            ModelPattern("1FT", Regex("EW1.."), "F-150", "TRUCK", "Pickup", GASOLINE, "6", "3.5"),
            ModelPattern("5YJ", Regex("3E1E."), "Model 3", CAR, SEDAN, "Electric", "", "", "BEV (Battery Electric Vehicle)")
        )

        private val ERROR_TEXTS = mapOf(
            0 to "VIN decoded clean. Check Digit (9th position) is correct",
            1 to "Check Digit (9th position) does not calculate properly",
            6 to "Incomplete VIN",
            7 to "Manufacturer is not registered with NHTSA for sale or importation in the U.S. for use on U.S roads; Please contact the manufacturer directly for more information",
            8 to "No detailed data available currently",
            11 to "Incorrect Model Year, decoded data may not be accurate"
        )

        // Same ISO 3779 weights and transliteration as VinValidator.
        private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
        private const val LETTER_VALUES = "ABCDEFGHJKLMNPRSTUVWXYZ"
        private val LETTER_NUMBERS = intArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 1, 2, 3, 4, 5, 7, 9, 2, 3, 4, 5, 6, 7, 8, 9)

        // Position 10 codes in order, one per year starting at 1980 (and again at 2010).
        private const val YEAR_CODES = "ABCDEFGHJKLMNPRSTVWXY123456789"

        fun checkDigit(vin: String): Char? {
            if (vin.length != 17) return null
            var sum = 0
            for (i in 0 until 17) {
                val c = vin[i]
                val value = if (c in '0'..'9') c.digitToInt() else LETTER_NUMBERS.getOrNull(LETTER_VALUES.indexOf(c)) ?: return null
                sum += value * WEIGHTS[i]
            }
            val remainder = sum % 11
            return if (remainder == 10) 'X' else '0' + remainder
        }

        /** Model year from position 10; a letter at position 7 selects the 2010-2039 cycle. */
        private fun modelYear(vin: String): Int? {
            if (vin.length < 10) return null
            val index = YEAR_CODES.indexOf(vin[9])
            if (index < 0) return null
            return (if (vin[6].isLetter()) 2010 else 1980) + index
        }

        /** Builds the DecodeVinValues JSON reply for one (uppercased) VIN. */
        fun decodeVinValues(vin: String): String {
            val codes = sortedSetOf<Int>()
            val maker = MAKERS[vin.take(3)]
            val pattern = if (vin.length < 8) null else MODELS.firstOrNull { it.wmi == vin.take(3) && it.vds.matches(vin.substring(3, 8)) }
            val year = modelYear(vin)
            if (vin.length != 17) codes += 6 else if (checkDigit(vin) != vin[8]) codes += 1
            if (maker == null) codes += 7 else if (pattern == null) codes += 8
            if (vin.length >= 10 && year == null) codes += 11
            if (codes.isEmpty()) codes += 0
            val result = linkedMapOf(
                "ErrorCode" to codes.joinToString(","),
                "ErrorText" to codes.joinToString("; ") { "$it - ${ERROR_TEXTS.getValue(it)}" },
                "Make" to (maker?.make ?: ""),
                "Model" to (pattern?.model ?: ""),
                "ModelYear" to (year?.toString() ?: ""),
                "VehicleType" to (pattern?.vehicleType ?: ""),
                "BodyClass" to (pattern?.bodyClass ?: ""),
                "Series" to "",
                "FuelTypePrimary" to (pattern?.fuel ?: ""),
                "ElectrificationLevel" to (pattern?.electrificationLevel ?: ""),
                "EngineCylinders" to (pattern?.cylinders ?: ""),
                "DisplacementL" to (pattern?.displacementL ?: ""),
                "PlantCountry" to (maker?.plantCountry ?: "")
            )
            // Only these thirteen fields are returned; vPIC's DecodeVinValues result lists its
            // full set of decoded variables, with empty strings for those it has no data on.
            val fields = result.entries.joinToString(",") { (key, value) -> "${quote(key)}:${quote(value)}" }
            return "{\"Count\":1,\"Message\":${quote(MESSAGE)},\"SearchCriteria\":${quote("VIN(s): $vin")},\"Results\":[{$fields}]}"
        }

        private const val MESSAGE = "Results returned successfully. NOTE: Any missing decoded values should be interpreted as NHTSA does not have data on the specific variable. Missing value should NOT be interpreted as an indication that a specific feature or technology is unavailable for a vehicle."

        private fun quote(text: String): String = buildString {
            append('"')
            for (c in text) {
                when {
                    c == '"' -> append("\\\"")
                    c == '\\' -> append("\\\\")
                    c.code < 0x20 -> append("\\u%04x".format(c.code))
                    else -> append(c)
                }
            }
            append('"')
        }
    }
}

/** Runs the stand-in standalone: `VpicStubServerKt [port]` (default 8089). */
fun main(args: Array<String>) {
    val server = VpicStubServer(args.firstOrNull()?.toInt() ?: VpicStubServer.DEFAULT_PORT).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println("vPIC stand-in listening on ${server.baseUrl}/api/vehicles/DecodeVinValues/{vin}?format=json")
}
