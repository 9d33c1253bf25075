/*
 * Drives MainActivity's main screen in demo mode with Compose test actions, and checks both what
 * the screen shows and the view model's state. Each test gets a fresh activity whose view model is
 * built for this test's application. It then connects the demo, switches tabs and presses buttons,
 * and reads state through the ViewModelProvider the activity itself uses. Time moves in two ways:
 * telemetry and the code scan need a real sleep plus a compose-clock advance, while the actuator
 * countdown is driven by idling the main looper.
 */
package com.ixnolix.app

import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.ixnolix.core.ActuatorLiveState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The main screen's jobs in demo mode, through MainActivity; a tall screen keeps the cards composed. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h1600dp")
class MainScreenTest {
    /**
     * Not annotated as a rule itself, so it runs only inside the chain below, after the factory
     * has been cleared.
     */
    private val compose = mainActivityRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // Runs before the compose rule launches MainActivity; without it the view model would be
        // built with an earlier test's application and read that one's files and settings.
        override fun before() = forgetEarlierApplication()
    }).around(compose)

    /**
     * Resolved again on each use from the activity's own store, so it returns the instance the
     * screen is bound to rather than a new one.
     */
    private val model get() = ViewModelProvider(compose.activity)[IxnolixViewModel::class.java]

    private fun scrollTo(text: String): SemanticsNodeInteraction {
        // Scrolls the lazy list, the node with a scroll-to-index action, until an item with
        // exactly this text is composed; the returned node is only findable after that scroll.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
        return compose.onNodeWithText(text)
    }

    /** Presses "Activar" on the actuator card titled [name]: the first such button below its title. */
    private fun activate(name: String) {
        // Top edge of the card's title in root coordinates, used to find the button that sits
        // below it.
        val titleTop = scrollTo(name).fetchSemanticsNode().boundsInRoot.top
        val buttons = compose.onAllNodesWithText("Activar")
        // Takes the first "Activar" in the node list whose top lies below the title; if none does,
        // indexOfFirst gives -1 and the indexed lookup fails the test.
        buttons[buttons.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.top > titleTop }].performClick()
    }

    private fun connectDemoAndOpen(tab: String) {
        // The demo connection is made before the tab is opened.
        compose.onNodeWithText("Conectar demo").performClick()
        compose.onNodeWithText(tab).performClick()
    }

    /** The tick loop's one-second delays follow the compose clock; the demo's own clock is real time. */
    private fun tick(seconds: Int = 1) = repeat(seconds) {
        // Sleeping in real time lets the demo's wall-clock timestamps move, so sampledAtMillis
        // differs between samples; tick(2) costs two seconds of wall time.
        Thread.sleep(1_000)
        // Advancing the compose clock releases the loop's one-second delay, and waitForIdle lets
        // the resulting recomposition land before any assertion.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()
    }

    @Test
    fun startShowsHeaderTabsAndConnectionCard() {
        compose.onNodeWithText("IXNOLIX").assertExists()
        listOf("Panel", "Diagnóstico", "Actuadores", "Historial").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("VEHÍCULO ACTIVO").assertExists()
        compose.onNodeWithText("Conectar demo").assertExists()
        compose.onNodeWithText("Mi Garaje").assertExists()
    }

    @Test
    fun demoConnectShowsTickingTelemetryAndDisconnectEndsIt() {
        compose.onNodeWithText("Conectar demo").performClick()
        compose.onNodeWithText("SIMULADOR CONECTADO").assertExists()
        // First sample, present right after connecting; if it is null, the !! fails the test.
        val first = model.state.value.telemetry!!
        compose.onNodeWithText(first.rpm.toString()).assertExists()
        tick(2)
        // After two ticks, a newer sample must have replaced the first.
        assertNotEquals(first.sampledAtMillis, model.state.value.telemetry!!.sampledAtMillis)
        // At least three RPM points, which fits the first sample plus one for each tick.
        assertTrue(model.rpmHistory.value.size >= 3)

        compose.onNodeWithText("Desconectar").performClick()
        compose.onNodeWithText("DESCONECTADO").assertExists()
        compose.onNodeWithText("Esperando conexión").assertExists()
        // Disconnecting drops the sample and clears the RPM history.
        assertNull(model.state.value.telemetry)
        assertTrue(model.rpmHistory.value.isEmpty())
    }

    @Test
    fun demoScanListsFaultsAndTheMode04DialogClearsThem() {
        connectDemoAndOpen("Diagnóstico")
        compose.onNodeWithText("Leer códigos").performClick()
        // The progress label must show at once, before any tick has run the scan.
        compose.onNodeWithText("Leyendo códigos…").assertExists()
        tick(2)
        scrollTo("P0303").assertExists()
        scrollTo("P0171").assertExists()

        scrollTo("Borrar (04)").performClick()
        compose.onNodeWithText("¿Borrar las fallas del vehículo?").assertExists()
        // Matches only the dialog's button, because onNodeWithText compares the whole text by
        // default and so skips "Borrar (04)".
        compose.onNodeWithText("Borrar").performClick()
        compose.waitForIdle()
        // Clearing empties the faults in state as well as on screen.
        assertTrue(model.state.value.faults.isEmpty())
        scrollTo("Sin códigos activos").assertExists()
        compose.onNodeWithText("P0303").assertDoesNotExist()
    }

    @Test
    fun demoActuatorTestCountsDownToSuccessAndAbortGivesAborted() {
        connectDemoAndOpen("Actuadores")
        activate("Corte Inyector · Cilindro 1")
        // The countdown starts at five seconds.
        assertEquals(5, (model.actuatorLiveState.value as ActuatorLiveState.Testing).remainingSeconds)
        // Advances the main looper's clock by 3 s: 5 − 3 leaves 2, and the range 1..3 allows a
        // second of slack either way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue((model.actuatorLiveState.value as ActuatorLiveState.Testing).remainingSeconds in 1..3)
        // Three more seconds run past the end of the countdown, which must by then have reported
        // Success.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertTrue(model.actuatorLiveState.value is ActuatorLiveState.Success)
        scrollTo("COMANDO COMPLETADO CON ÉXITO").assertExists()
        scrollTo("CERRAR RESULTADO").performClick()
        // Closing the result returns to Idle, so the same card can be started again below.
        assertEquals(ActuatorLiveState.Idle, model.actuatorLiveState.value)

        activate("Corte Inyector · Cilindro 1")
        scrollTo("ABORTAR PRUEBA").performClick()
        // The abort lands asynchronously, so this polls up to 5 s for Aborted.
        compose.waitUntil(5_000) { model.actuatorLiveState.value is ActuatorLiveState.Aborted }
        scrollTo("PRUEBA ABORTADA MANUALMENTE").assertExists()
    }

    @Test
    fun actuatorWithAFailedSafetyCheckIsRejectedWithItsReason() {
        connectDemoAndOpen("Actuadores")
        // The demo engine idles, so a key-on-engine-off test fails its engine check.
        activate("Electroventilador · Velocidad Baja")
        // The cast fails the test unless the guard rejected the command.
        val rejected = model.actuatorLiveState.value as ActuatorLiveState.Rejected
        assertEquals("Motor detenido (Llave en ON / 0 RPM)", rejected.reason)
        scrollTo("ORDEN RECHAZADA POR LA ECU").assertExists()
        // substring = true because the reason appears inside longer text.
        compose.onNodeWithText("Motor detenido (Llave en ON / 0 RPM)", substring = true).assertExists()
    }

    @Test
    fun historyListsTheSessionsEvents() {
        connectDemoAndOpen("Historial")
        // The disconnect adds a second event after the connect, so the log holds both kinds of
        // message.
        compose.onNodeWithText("Desconectar").performClick()
        // Older events stand only in the log; the newest is also the connection card's message.
        compose.onNodeWithText("Simulador conectado. Todos los datos y pruebas son ficticios.").assertExists()
        compose.onNodeWithText("Vehículo activo:", substring = true).assertExists()
        compose.onAllNodesWithText("Simulador desconectado.").assertCountEquals(2)
    }

    @Test
    fun changingTabWithNoAdLoadedStillChangesTheTab() {
        // Switches tabs without any connection; each tab is recognised by its heading text.
        compose.onNodeWithText("Historial").performClick()
        compose.onNodeWithText("Cada paso cuenta.").assertExists()
        compose.onNodeWithText("Actuadores").performClick()
        compose.onNodeWithText("Control de actuadores.").assertExists()
    }
}
