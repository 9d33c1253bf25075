package com.ixnolix.app.data

import com.ixnolix.core.identity.vpic.VpicCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Caché de respuestas de vPIC persistido en disco (un archivo JSON por VIN).
 * Implementa la interfaz VpicCache.
 */
class AndroidFileVpicCache(
    private val cacheDir: File
) : VpicCache {
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
    }

    override suspend fun get(vin: String): String? = withContext(Dispatchers.IO) {
        // The VIN is uppercased so lookups and writes for the same VIN in any letter case share
        // one file.
        val file = File(cacheDir, "${vin.uppercase()}.json")
        if (file.exists()) {
            try {
                file.readText(Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }
    }

    override suspend fun put(vin: String, json: String) {
        withContext(Dispatchers.IO) {
            // Same uppercased file name as get, so a put is found by a later get with different
            // casing.
            val file = File(cacheDir, "${vin.uppercase()}.json")
            try {
                file.writeText(json, Charsets.UTF_8)
            } catch (e: Exception) {
                // Si falla la escritura en caché, la aplicación debe continuar silenciosamente.
            }
        }
    }
}
