/*
 * Performs an HTTP GET on the IO dispatcher and returns the body as text, using one timeout value
 * for both connecting and reading. Any status outside 200..299 ends in an IOException, and the
 * finally block disconnects after success and failure alike.
 */
package com.ixnolix.app.data

import com.ixnolix.core.identity.vpic.HttpFetcher
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Implementación real de HttpFetcher utilizando HttpURLConnection.
 */
class AndroidHttpFetcher : HttpFetcher {
    override suspend fun fetch(url: String, timeoutMillis: Int): String = withContext(Dispatchers.IO) {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "Ixnolix-App/0.1.0")

        try {
            val responseCode = connection.responseCode
            val stream = if (responseCode in 200..299) {
                connection.inputStream
            } else {
                // Bodies for non-2xx statuses come from errorStream; when that is null the request
                // fails at once, reporting only the status code.
                connection.errorStream ?: throw IOException("HTTP $responseCode sin contenido")
            }
            stream.bufferedReader().use { reader ->
                // Cada línea se añade con un salto de línea final
                val builder = StringBuilder()
                while (true) {
                    // Reading by lines turns CRLF endings into '\n', so the returned text can
                    // differ byte for byte from the raw body.
                    val line = reader.readLine() ?: break
                    builder.append(line).append('\n')
                }
                builder.toString()
            }.let { body ->
                if (responseCode !in 200..299) {
                    throw IOException("HTTP $responseCode: ${body.take(200)}")
                }
                body
            }
        } finally {
            connection.disconnect()
        }
    }
}
