package com.ixnolix.app

import android.content.Context
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnolix.stubs.vpic.VpicStubServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VinLookupTest {
    private val server = VpicStubServer()
    private val compose = mainActivityRule()

    // The stand-in runs and the setting points at it before the activity and its view model exist.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            forgetEarlierApplication()
            server.start()
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences(IxnolixViewModel.SETTINGS, Context.MODE_PRIVATE)
                .edit().putString(IxnolixViewModel.VPIC_BASE_URL, server.baseUrl).commit()
        }

        // Runs after the activity rule inside the chain has finished.
        override fun after() = server.stop()
    }).around(compose)

    private fun openVinTab() {
        compose.onNodeWithText("Mi Garaje").performClick()
        compose.onNodeWithText("+ Agregar vehículo al garaje").performClick()
        compose.onNodeWithText("VIN / vPIC").assertExists()
    }

    /**
     * Finds the field by its hint text and its set-text action; replacing the text overwrites any
     * earlier VIN instead of appending to it.
     */
    private fun typeVin(vin: String) = compose.onNode(hasSetTextAction() and hasText("Número VIN (17 caracteres o WMI)")).performTextReplacement(vin)

    // Types the VIN, presses the lookup button and waits until the lookup has finished.
    private fun lookUp(vin: String) {
        typeVin(vin)
        compose.onNodeWithText("Consultar NHTSA vPIC").performClick()
        compose.waitForIdle()
        // The request runs off the main thread, so waitForIdle alone may return early; this polls
        // up to 10 s for a node with the button's label.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Consultar NHTSA vPIC").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun assertMessage(text: String, substring: Boolean = false) =
        compose.onNode(hasText(text, substring = substring)).assertExists()

    private fun assertField(value: String) {
        // Scrolls only the list that holds text fields, so a field below the visible area is
        // composed before it is checked.
        compose.onNode(hasScrollToIndexAction() and hasAnyDescendant(hasSetTextAction())).performScrollToNode(hasSetTextAction() and hasText(value))
        compose.onNode(hasSetTextAction() and hasText(value)).assertExists()
    }

    @Test
    fun knownVinFillsTheFormAndRepeatLookupComesFromFileCache() {
        openVinTab()
        lookUp("3VWDP7AJ2DM123456")
        assertMessage("Datos encontrados en NHTSA vPIC: VOLKSWAGEN Jetta (4 cilindros)")
        assertEquals(1, server.requestCount)

        lookUp("3VWDP7AJ2DM123456")
        assertMessage("Datos encontrados en NHTSA vPIC: VOLKSWAGEN Jetta (4 cilindros)")
        // The same VIN a second time leaves the count at 1, so the answer came from the file
        // checked below, named after the VIN under cacheDir/vpic_cache.
        assertEquals(1, server.requestCount)
        val cacheDir = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "vpic_cache")
        assertTrue(File(cacheDir, "3VWDP7AJ2DM123456.json").exists())

        // The Manual tab shows the form filled from the reply: name, make, model, model year and
        // cylinder count.
        compose.onNodeWithText("Manual").performClick()
        listOf("VOLKSWAGEN Jetta", "VOLKSWAGEN", "Jetta", "2013", "4").forEach { assertField(it) }
    }

    @Test
    fun wrongCheckDigitUnknownMakerAndShortVin() {
        openVinTab()
        lookUp("3VWDP7AJ1DM123456")
        assertMessage("Coincidencia parcial en vPIC: vPIC devolvió datos parciales o advertencia: 1 - Check Digit", substring = true)

        lookUp("WBA3A5C52CF123456")
        assertMessage("vPIC: vPIC devolvió respuesta vacía sin marca ni modelo")
        // Each distinct VIN is a new request; neither was served from the cache.
        assertEquals(2, server.requestCount)

        // Two characters is too short, so the form flags the length and disables the button
        // without sending a request.
        typeVin("3V")
        compose.onNodeWithText("Longitud fuera de rango").assertExists()
        compose.onNodeWithText("Consultar NHTSA vPIC").assertIsNotEnabled()
    }

    @Test
    fun stoppedServerGivesServiceUnavailable() {
        // Stopped before the form opens, so the lookup cannot connect and must report the service
        // as unavailable.
        server.stop()
        openVinTab()
        lookUp("3VWDP7AJ2DM123456")
        assertMessage("Servicio no disponible o sin conexión (No se pudo conectar con vPIC:", substring = true)
    }
}
