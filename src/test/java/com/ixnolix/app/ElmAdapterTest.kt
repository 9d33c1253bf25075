/*
 * Drives MainActivity through its Compose UI while a simulated ELM327, built over a SimulatedCar,
 * answers every command the app sends. The rule chain seeds the garage file and pairs the
 * simulated adapter before the activity starts, and unplugs it afterwards. Each test sets fields
 * on the car, then watches the screen text or the adapter's command log to check what the app
 * read, in which order it sent commands, and that its polling stops or resumes. Helpers scroll the
 * lazy main list, because only items that have been composed can be found.
 */
package com.ixnolix.app

import android.app.Application
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnolix.app.transport.SppStatus
import com.ixnolix.core.ActuatorCatalog
import com.ixnolix.core.identity.VehicleRecord
import com.ixnolix.core.identity.VehicleRecordJsonCodec
import com.ixnolix.stubs.elm327.Elm327Simulator
import com.ixnolix.stubs.elm327.EngineCondition
import com.ixnolix.stubs.elm327.ShadowElm327Device
import com.ixnolix.stubs.elm327.SimulatedCar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The jobs on a real ELM327 link, through MainActivity against the adapter stand-in: before the
 * start a non-demo vehicle is the active one (garage file) and the simulated adapter is paired.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [ShadowElm327Device::class])
class ElmAdapterTest {
    /**
     * Fresh per test; the simulator reads these fields when it answers, so changing one mid-test
     * changes the next polled value, as the coolant 91 to 97 step shows.
     */
    private val car = SimulatedCar()
    /**
     * Records every command it receives in commandLog, which the tests search to check the order
     * of commands.
     */
    private val adapter = Elm327Simulator(car)
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            forgetEarlierApplication()
            val app = ApplicationProvider.getApplicationContext<Application>()
            // "Jetta del taller" is also the name the vehicle-switch test taps to return to this
            // vehicle.
            File(app.filesDir, "ixnolix_garage.json").writeText(VehicleRecordJsonCodec.serializeList(listOf(VehicleRecord("veh_taller", "Jetta del taller"))))
            // The pairing name "OBDII" is what the add-vehicle test picks, and ADDRESS is what
            // connect() expects to see listed.
            ShadowElm327Device.pair(app, ADDRESS, "OBDII", adapter)
        }

        // Clears the pairing so no adapter carries over into the next test.
        override fun after() = ShadowElm327Device.unplugAll()
    }).around(compose)

    /**
     * Exact-text match unless substring is set, polled for up to 15 seconds.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(15_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // onNode needs exactly one list with a scroll-to-index action; it scrolls until a node
        // with that text is composed, and the onNodeWithText lookup then fails if that text
        // appears more than once.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** Waits until the main list holds [text], wherever it is in the list. */
    private fun waitInList(text: String) = compose.waitUntil(15_000) { runCatching { scrollTo(text) }.isSuccess }

    /** Picks the paired adapter in the picker and waits for the handshake and the session. */
    private fun connect() {
        // Opens the adapter picker, where the paired ADDRESS must be listed.
        compose.onNodeWithText("Conectar ELM327").performClick()
        compose.onNodeWithText(ADDRESS).assertExists()
        // Exact match, so this is the picker's button and not "Conectar ELM327".
        compose.onNodeWithText("Conectar").performClick()
        waitFor("Conectado")
        waitFor("ENLACE OBD-II ACTIVO")
    }

    /**
     * The provider is scoped to the activity, so this returns the same view model instance the
     * screen uses.
     */
    private fun model() = ViewModelProvider(compose.activity)[IxnolixViewModel::class.java]

    private fun closePicker() = compose.onNodeWithContentDescription("Cerrar selector de adaptador").performClick()

    private fun disconnect() {
        // The button sits in the lazy list, so it is scrolled into view first; the label "Conectar
        // ELM327" coming back marks the end of the link.
        scrollTo("Desconectar").performClick()
        waitFor("Conectar ELM327")
    }

    /**
     * Presses "Activar" on the actuator card titled [name] (the first such button below its title),
     * then goes back to the top, where the live test panel is.
     */
    private fun activate(name: String) {
        // Compares vertical positions: with the title at top 900 and "Activar" buttons at 400,
        // 1100 and 1800, indexOfFirst returns 1, the button of this card. If no button lies below,
        // the index is -1 and the lookup fails.
        val titleTop = scrollTo(name).fetchSemanticsNode().boundsInRoot.top
        val buttons = compose.onAllNodesWithText("Activar")
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > titleTop }].performScrollTo().performClick()
        // The list returns to index 0 so that the panel's texts are composed again and waitFor can
        // find them.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
    }

    @Test
    fun connectWalksTheHandshakeShowsLiveReadingsAndDisconnectEndsTheLink() {
        car.rpm = 1850
        car.speedKph = 37
        car.coolantC = 91
        car.loadPercent = 47.1
        car.voltage = 13.2
        // The values set above are what the live panel is expected to show after the connection.
        connect()
        // ATDP answers "AUTO, ..." after the automatic search, which the manager labels generically.
        compose.onNodeWithText("OBD-II Estándar").assertExists()
        compose.onNodeWithText("ELM327 v1.5").assertExists()
        // The module voltage appears in the picker itself, before it is closed.
        compose.onNodeWithText("13.2 V").assertExists()
        closePicker()
        waitFor("1850")
        // The 47.1 % load appears as "47" under an exact-text match.
        listOf("37", "91", "13.2", "47").forEach { compose.onNodeWithText(it).assertExists() }
        car.coolantC = 97
        // A new value after the change proves that polling keeps reading the car.
        waitFor("97")

        disconnect()
        compose.onNodeWithText("Conectar ELM327").performClick()
        // Reopening the picker after the disconnect shows the idle status and offers "Conectar"
        // again.
        waitFor("Desconectado")
        compose.onNodeWithText("Conectar").assertExists()
    }

    @Test
    fun switchingVehicleOrClosingTheAppEndsTheLinkAndItsPolling() {
        // Captured before the activity closes, so the same instance can still be checked
        // afterwards.
        val model = model()
        connect()
        closePicker()
        compose.onNodeWithText("Mi Garaje").performClick()
        compose.onNodeWithText("Sedán · vehículo demo").performClick()
        // Choosing the demo vehicle alone must bring the link down, with no disconnect pressed.
        compose.waitUntil(15_000) { model.bluetoothState.value.status == SppStatus.DISCONNECTED }

        compose.onNodeWithText("Mi Garaje").performClick()
        compose.onNodeWithText("Jetta del taller").performClick()
        connect()
        // Closing the scenario destroys the activity, so the wait below polls the captured view
        // model in a plain sleep loop instead of the UI.
        compose.activityRule.scenario.close()
        val deadline = System.currentTimeMillis() + 15_000
        while (model.bluetoothState.value.status != SppStatus.DISCONNECTED && System.currentTimeMillis() < deadline) Thread.sleep(50)
        // Checked after the deadline, so a timeout reports the status that remained.
        assertEquals(SppStatus.DISCONNECTED, model.bluetoothState.value.status)
    }

    @Test
    fun connectToAnAddressWithNoAdapterEndsInTheErrorState() {
        // The address stays known to the picker, but no adapter answers on it.
        ShadowElm327Device.adapters.remove(ADDRESS)
        compose.onNodeWithText("Conectar ELM327").performClick()
        compose.onNodeWithText("Conectar").performClick()
        waitFor("Error de comunicación")
        // Every socket driver was refused, so the message names the fifth.
        compose.onNodeWithText("No se pudo abrir el canal Bluetooth", substring = true).assertExists()
        compose.onNodeWithText("Driver 5: read failed", substring = true).assertExists()
        compose.onNodeWithText("Reintentar").assertExists()
        closePicker()
        // Once the picker is closed, the main screen still reports the link as down.
        compose.onNodeWithText("DESCONECTADO").assertExists()
    }

    @Test
    fun scanListsTheStoredCodesMonitorsAndFreezeFrameAndClearEmptiesThem() {
        // Three codes take two CAN frames, the second one padded.
        car.storedDtcs = listOf("P0301", "P0420", "P0171")
        // These three codes are expected below as listed entries with their descriptions.
        connect()
        closePicker()
        compose.onNodeWithText("Diagnóstico").performClick()
        waitFor("Leer códigos")
        compose.onNodeWithText("Leer códigos").performClick()
        // The freeze frame is read last, after the monitors and the codes.
        waitInList("2150 rpm")
        // scrollTo throws when a text is absent, so each entry is asserted by reaching it.
        listOf(
            "MIL ENCENDIDA", "3 código(s) confirmados por la ECU", "P0301", "Fallo de combustión en cilindro 1",
            "Sistema EGR", "P0420", "Eficiencia del catalizador por debajo del umbral (Banco 1)", "P0171", "64 km/h", "92 °C", "47 %",
        ).forEach { scrollTo(it) }

        // With the engine running the ECU refuses (7F 04 22), which is not reported as cleared.
        scrollTo("Borrar (04)").performClick()
        compose.onNodeWithText("Borrar").performClick()
        val log = adapter.commandLog
        // Waits until "04" has been sent and an "010C" poll followed it, so the first clear has
        // finished and polling has resumed before the engine is stopped.
        compose.waitUntil(15_000) { log.indexOf("04") in 0 until log.lastIndexOf("010C") }
        // With the engine stopped, the second clear is accepted.
        car.engineRunning = false
        scrollTo("Borrar (04)").performClick()
        compose.onNodeWithText("Borrar").performClick()
        waitInList("Sin códigos activos")
        // Exactly one clear event, so the refused attempt added none.
        assertEquals(1, model().state.value.events.count { it.text.startsWith("Códigos de avería borrados") })
        scrollTo("MIL APAGADA")
        // Both scrolls must fail: the code and the freeze-frame section are gone after the clear.
        listOf("P0301", "CUADRO CONGELADO (FREEZE FRAME)").forEach { assertTrue(runCatching { scrollTo(it) }.isFailure) }
        disconnect()
    }

    @Test
    fun addVehicleReadsTheCarsVinThroughTheAdapter() {
        car.vin = "1M8GDM9AXKP042788"
        compose.onNodeWithText("Mi Garaje").performClick()
        compose.onNodeWithText("+ Agregar vehículo al garaje").performClick()
        compose.onNodeWithText("Adaptador ELM").performClick()
        // The adapter is picked by its pairing name, not by its address.
        compose.onNodeWithText("OBDII").performClick()
        compose.onNodeWithText("Leer VIN del vehículo").performClick()
        waitFor("VIN leído con éxito del vehículo: 1M8GDM9AXKP042788")
        // The VIN must also end up in an editable field of the form.
        compose.onNode(hasSetTextAction() and hasText("1M8GDM9AXKP042788")).assertExists()
    }

    @Test
    fun actuatorRunsAndRestoresARefusalGivesItsNrcAndAbortSendsTheEmergencyRestore() {
        connect()
        closePicker()
        // A polled reading on screen shows that the link is running before the actuator tab is
        // opened.
        waitFor("800")
        compose.onNodeWithText("Actuadores").performClick()

        // The horn on the body module (726): command, countdown, restore.
        activate("Prueba de Claxon / Bocina")
        waitFor("1s")
        waitFor("COMANDO COMPLETADO CON ÉXITO")
        val log = adapter.commandLog
        // indexOf is at least 0, so the first command was sent, and only before the last
        // occurrence of the second.
        assertTrue(log.indexOf("2F200103") in 0 until log.lastIndexOf("2F200100"))
        compose.onNodeWithText("CERRAR RESULTADO").performClick()

        // With the engine running the module refuses an output that needs it off.
        car.module(0x726)!!.outputs[0x2001] = EngineCondition.ENGINE_OFF
        activate("Prueba de Claxon / Bocina")
        waitFor("NRC 0x22")
        compose.onNodeWithText("Condiciones del vehículo no cumplidas (0x22)", substring = true).assertExists()
        compose.onNodeWithText("ENTENDIDO, INTENTE OTRO MODO").performClick()

        activate("Corte Inyector · Cilindro 1")
        // The test is under way once the engine module reports output 0x0201 active.
        compose.waitUntil(15_000) { 0x0201 in car.module(0x7E0)!!.activeOutputs }
        scrollTo("ABORTAR PRUEBA").performClick()
        waitFor("PRUEBA ABORTADA MANUALMENTE")
        // The abort must have sent both of these commands; the check is on presence, not order.
        assertTrue(log.containsAll(listOf("2F000000", "ATPC")))
        assertTrue(car.module(0x7E0)!!.activeOutputs.isEmpty())
        compose.onNodeWithText("CERRAR ALERTA").performClick()

        // A test started while another runs (a quick second tap) restores the first and resumes
        // the polling.
        activate("Corte Inyector · Cilindro 1")
        compose.waitUntil(15_000) { 0x0201 in car.module(0x7E0)!!.activeOutputs }
        // Starts the horn test directly on the view model while the injector test is still
        // running.
        compose.runOnUiThread { model().startActuatorTest(ActuatorCatalog.HORN_TEST) }
        // The horn output still carries the engine-off condition, so it is refused again.
        waitFor("NRC 0x22")
        assertTrue(car.module(0x7E0)!!.activeOutputs.isEmpty())
        val refused = log.lastIndexOf("2F200103")
        // An "010C" after the last horn command shows polling resumed after the refusal.
        compose.waitUntil(15_000) { log.lastIndexOf("010C") > refused }
        disconnect()
    }

    private companion object {
        /**
         * Used for the pairing, the picker check and the removal in the no-adapter test.
         */
        const val ADDRESS = "00:1D:A5:68:98:8B"
    }
}
