/*
 * Builds the actuator-test screen as rows of a lazy list: an engine and power status card, then at
 * most one card for the current test state, then a catalog of actuator tests grouped by category.
 * Every row is derived from the SessionSnapshot and ActuatorLiveState passed in, and user actions
 * leave only through the callbacks for start, abort, reset and cylinder count. While a test is in
 * the Testing state, or when there is no connection, every start button is disabled. The cylinder
 * category is generated from the selected cylinder count rather than filtered from the catalog
 * list. ActuatorCard draws each individual test entry.
 */
package com.ixnolix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnolix.core.ActuatorCatalog
import com.ixnolix.core.ActuatorCategory
import com.ixnolix.core.ActuatorDefinition
import com.ixnolix.core.ActuatorLiveState
import com.ixnolix.core.EngineSafetyRequirement
import com.ixnolix.core.SessionSnapshot

/**
 * Adds rows to an existing LazyList instead of drawing a screen itself, so the caller owns
 * scrolling and can place other items around these. The function is not composable; only the
 * bodies of item and items are. It holds no state: the selected cylinder count, the live test
 * state and the session all come from the caller, and each change is reported back through the
 * callbacks.
 */
fun LazyListScope.actuatorItems(
    sessionSnapshot: SessionSnapshot,
    actuatorLiveState: ActuatorLiveState,
    selectedCylinders: Int,
    onSelectCylinders: (Int) -> Unit,
    onStartTest: (ActuatorDefinition) -> Unit,
    onAbortTest: () -> Unit,
    onResetResult: () -> Unit,
) {
    // Read once per call, so every row added below sees the same connection, demo flag and
    // telemetry.
    val connected = sessionSnapshot.isConnected
    val isDemo = sessionSnapshot.profile.isDemo
    val telemetry = sessionSnapshot.telemetry

    // --- ESTADO DEL MOTOR Y ALIMENTACIÓN ---
    item {
        PanelCard(modifier = Modifier.fillMaxWidth()) {
            FlexibleHeading {
                Kicker("CONTROL BIDIRECCIONAL & ACTUADORES", red)
                if (connected) {
                    // Demo sessions show an amber simulation pill and real links a green one; the
                    // disconnected pill takes no third argument.
                    StatusPill(if (isDemo) "MODO SIMULACIÓN" else "ENLACE REAL OBD-II", if (isDemo) amber else green, true)
                } else {
                    StatusPill("DESCONECTADO", muted)
                }
            }
            Text(
                text = "Comandos de diagnóstico activo para probar componentes físicos del vehículo enviando órdenes directas a las ECUs (UDS 0x2F, Modo 08 y Rutinas 0x31).",
                color = muted,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            // Panel en vivo con estado del motor y voltaje
            Row(
                modifier = Modifier.fillMaxWidth().background(surfaceRaised, RoundedCornerShape(14.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("ESTADO DEL MOTOR", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    // Missing telemetry counts as 0 rpm, so a session without readings is shown as
                    // engine stopped.
                    val rpm = telemetry?.rpm ?: 0
                    // Anything below 150 rpm counts as key-on, engine-off. For example, 120 rpm
                    // gives the KOEO text in green, and 800 rpm gives "KOER · 800 RPM" in amber.
                    val engineState = if (!connected) "Desconectado" 
                                      else if (rpm < 150) "KOEO · Llave ON / 0 RPM" 
                                      else "KOER · $rpm RPM"
                    Text(
                        text = engineState,
                        color = if (rpm < 150) green else amber,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                Column(verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
                    val voltage = telemetry?.voltage
                    // String.format uses the device's default locale, so the decimal separator
                    // follows its settings. For example, 12.43 becomes "12.4 V", and a null
                    // voltage shows "-- V".
                    val voltTxt = if (voltage != null) "%.1f V".format(voltage) else "-- V"
                    Text("ALIMENTACIÓN", color = muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                    // Only a known voltage of 11.8 or more is green. For example, 12.4 is green,
                    // while 11.5 or a missing reading is amber.
                    Text(
                        text = voltTxt,
                        color = if (voltage != null && voltage >= 11.8) green else amber,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    // --- PANEL DE PRUEBA ACTUAL (EN VIVO) ---
    when (actuatorLiveState) {
        is ActuatorLiveState.Testing -> {
            // Shown only while a test runs; the red border marks the card that sends commands.
            item {
                PanelCard(
                    modifier = Modifier.fillMaxWidth().border(1.5.dp, red, RoundedCornerShape(24.dp))
                ) {
                    FlexibleHeading {
                        Kicker("PRUEBA EN CURSO · TRANSMISIÓN ACTIVA", red)
                        // The pill names the module that the running command is addressed to.
                        StatusPill(actuatorLiveState.actuator.targetEcu.moduleName, amber)
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(actuatorLiveState.actuator.name, color = white, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            // The command bytes and protocol notes are printed as the actuator
                            // definition holds them, with no formatting here.
                            Text(
                                text = "Comando: ${actuatorLiveState.actuator.commandCodeBytes} (${actuatorLiveState.actuator.protocolNotes})",
                                color = muted,
                                fontSize = 11.sp,
                                fontFamily = FontFamily.Monospace,
                            )
                        }
                        // The countdown comes straight from the live state. This code does no
                        // timing, so the number changes only when the caller supplies a new state.
                        Text(
                            text = "${actuatorLiveState.remainingSeconds}s",
                            color = red,
                            fontSize = 38.sp,
                            fontWeight = FontWeight.Black,
                            fontFamily = FontFamily.Monospace,
                        )
                    }

                    // The lambda form reads progress when the bar is drawn. Material expects it in
                    // the range 0f to 1f.
                    LinearProgressIndicator(
                        progress = { actuatorLiveState.progress },
                        modifier = Modifier.fillMaxWidth().height(6.dp),
                        color = red,
                        trackColor = line,
                    )

                    // Comprobaciones de seguridad
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // One row per check in the order given. Failed checks use the amber info
                        // glyph, so they stand out from passed ones.
                        actuatorLiveState.safetyChecks.forEach { check ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                AppGlyph(
                                    if (check.passed) "check" else "info",
                                    if (check.passed) green else amber,
                                    Modifier.size(14.dp)
                                )
                                Text(check.label, color = if (check.passed) muted else amber, fontSize = 11.sp)
                            }
                        }
                    }

                    // Aborting is passed to the caller; nothing here changes state, so the card
                    // stays until a new ActuatorLiveState arrives.
                    Button(
                        onClick = onAbortTest,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = red),
                    ) {
                        Text("ABORTAR PRUEBA", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        is ActuatorLiveState.Success -> {
            // The success, rejection and abort cards all dismiss through onResetResult, leaving
            // the caller to decide the next state.
            item {
                PanelCard(
                    modifier = Modifier.fillMaxWidth().border(1.dp, green, RoundedCornerShape(24.dp))
                ) {
                    FlexibleHeading {
                        Kicker("COMANDO COMPLETADO CON ÉXITO", green)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        AppGlyph("check", green, Modifier.size(24.dp))
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Text(actuatorLiveState.actuator.name, color = white, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                            Text(actuatorLiveState.message, color = green, fontSize = 12.sp)
                        }
                    }
                    // The raw ECU reply line appears only when the state carries one.
                    if (actuatorLiveState.rawResponseHex != null) {
                        Text(
                            text = "Trama devuelta por la ECU: ${actuatorLiveState.rawResponseHex}",
                            color = muted,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                    OutlinedButton(onClick = onResetResult, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Text("CERRAR RESULTADO", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        is ActuatorLiveState.Rejected -> {
            item {
                PanelCard(
                    modifier = Modifier.fillMaxWidth().border(1.dp, amber, RoundedCornerShape(24.dp))
                ) {
                    val nrcCode = actuatorLiveState.nrcCode
                    FlexibleHeading {
                        Kicker("ORDEN RECHAZADA POR LA ECU", amber)
                        // The negative response code is shown in uppercase hexadecimal. For
                        // example, 49 becomes "NRC 0x31", and a null code shows the generic
                        // rejection pill.
                        StatusPill(if (nrcCode != null) "NRC 0x${nrcCode.toString(16).uppercase()}" else "RECHAZO", amber)
                    }
                    Text(actuatorLiveState.actuator.name, color = white, fontWeight = FontWeight.Bold, fontSize = 15.sp)
                    Text(
                        text = actuatorLiveState.reason,
                        color = amber,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                    // The suggestion text comes from the rejection state as supplied; this code
                    // adds only the prefix.
                    Text(
                        text = "Sugerencia operativa: ${actuatorLiveState.suggestion}",
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                    OutlinedButton(onClick = onResetResult, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Text("ENTENDIDO, INTENTE OTRO MODO", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        is ActuatorLiveState.Aborted -> {
            item {
                PanelCard(modifier = Modifier.fillMaxWidth()) {
                    FlexibleHeading { StatusPill("PRUEBA ABORTADA MANUALMENTE", muted) }
                    Text(actuatorLiveState.reason, color = white, fontSize = 13.sp)
                    OutlinedButton(onClick = onResetResult, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp)) {
                        Text("CERRAR ALERTA", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // Idle adds no row, so the catalog header follows the engine status card directly.
        ActuatorLiveState.Idle -> Unit
    }

    item {
        Kicker("CATÁLOGO DE ACTUADORES", muted)
    }

    // Clamps the count to 1..8 before building the selector highlight and the generated tests. For
    // example, 0 becomes 1, 12 becomes 8, and 5 stays 5 but highlights none of the three buttons.
    val safeCylinders = selectedCylinders.coerceIn(1, 8)

    // --- LISTADO CATEGORIZADO DE ACTUADORES ---
    ActuatorCategory.entries.forEach { category ->
        if (category == ActuatorCategory.CYLINDERS) {
            // Bloque de Inyectores con Selector de Cilindros
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text("Inyección y Cilindros", color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("$safeCylinders cilindros", color = red, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    }
                    Text(
                        "Configuración de cilindros para pruebas de corte y balance. Compatible con 4 cilindros, V6 (como Nissan Frontier) y V8:",
                        color = muted,
                        fontSize = 11.sp,
                        lineHeight = 16.sp
                    )
                    // Selector de 4, 6 u 8 cilindros
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // The buttons offer only 4, 6 and 8. Each passes its count to
                        // onSelectCylinders, and the highlight changes only once the caller sends
                        // the new count back in selectedCylinders.
                        listOf(4 to "4 Cil (L4)", 6 to "6 Cil (V6)", 8 to "8 Cil (V8)").forEach { (count, label) ->
                            val isSelected = safeCylinders == count
                            OutlinedButton(
                                onClick = { onSelectCylinders(count) },
                                modifier = Modifier.weight(1f),
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = if (isSelected) red.copy(alpha = 0.18f) else Color.Transparent,
                                    contentColor = if (isSelected) red else muted
                                ),
                                border = BorderStroke(1.dp, if (isSelected) red else line),
                                contentPadding = PaddingValues(horizontal = 2.dp, vertical = 4.dp)
                            ) {
                                Text(label, fontSize = 11.sp, fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal)
                            }
                        }
                    }
                }
            }
            // Tests are built for cylinders 1 through safeCylinders on every call. For example, a
            // count of 6 yields six cards, numbered 1 to 6.
            val cylinderActuators = (1..safeCylinders).map { ActuatorCatalog.createCylinderTest(it) }
            val isTesting = actuatorLiveState is ActuatorLiveState.Testing
            // Start buttons need a live connection and no test already running, so a second test
            // cannot be started from this list during a Testing state.
            val canTest = connected && !isTesting
            
            // Rows are not keyed, so the cards are identified by position in the list.
            items(cylinderActuators) { actuator ->
                ActuatorCard(
                    actuator = actuator,
                    canTest = canTest,
                    onStart = { onStartTest(actuator) }
                )
            }
        } else {
            // Categories other than cylinders take their entries from the shared catalog list, in
            // catalog order; categories follow the declaration order of ActuatorCategory.
            val categoryActuators = ActuatorCatalog.ALL_ACTUATORS.filter { it.category == category }
            // A category with no entries adds neither a header nor any rows.
            if (categoryActuators.isNotEmpty()) {
                item {
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        Text(category.displayName, color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text("${categoryActuators.size} pruebas", color = muted, fontSize = 11.sp)
                    }
                }
                val isTesting = actuatorLiveState is ActuatorLiveState.Testing
                // Uses the same rule as the cylinder block, so every start button is enabled or
                // disabled together.
                val canTest = connected && !isTesting
                items(categoryActuators) { actuator ->
                    ActuatorCard(
                        actuator = actuator,
                        canTest = canTest,
                        onStart = { onStartTest(actuator) }
                    )
                }
            }
        }
    }
}

/**
 * Draws one catalog entry: its name and target module, a pill for the engine-state requirement,
 * the description, the planned duration and a start button. The card does not check the engine
 * state itself; it only displays the requirement, and gating is limited to the canTest flag
 * supplied by the caller.
 */
@Composable
private fun ActuatorCard(
    actuator: ActuatorDefinition,
    canTest: Boolean,
    onStart: () -> Unit,
) {
    PanelCard(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.weight(1f)) {
                Text(actuator.name, color = white, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    text = "${actuator.targetEcu.moduleName} · CAN ${actuator.targetEcu.canHeader}",
                    color = muted,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Requisito de seguridad gráfico
            val safetyColor = when (actuator.safetyRequirement) {
                // The requirement color matches the engine-state colors of the status panel: green
                // for engine off and amber for running.
                EngineSafetyRequirement.KOEO -> green
                EngineSafetyRequirement.KOER -> amber
                EngineSafetyRequirement.ANY -> muted
            }
            // Both mappings are when expressions over the enum, so they must be exhaustive. A new
            // requirement value will not compile until it has a color and a label in each.
            val safetyLabel = when (actuator.safetyRequirement) {
                EngineSafetyRequirement.KOEO -> "KOEO (0 RPM)"
                EngineSafetyRequirement.KOER -> "KOER (Ralentí)"
                // ANY places no limit on engine state; only the vehicle must stand still.
                EngineSafetyRequirement.ANY -> "Cualquiera (0 km/h)"
            }
            StatusPill(text = safetyLabel, color = safetyColor)
        }

        Text(
            text = actuator.description,
            color = muted,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text("DURACIÓN PROGRAMADA", color = muted, fontSize = 9.sp, letterSpacing = 1.sp)
                // The duration shown is the planned value from the definition, not the live
                // countdown.
                Text(
                    text = "${actuator.expectedSeconds} segundos",
                    color = white,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }

            // When canTest is false the button is disabled, and tapping it does not call onStart.
            Button(
                onClick = onStart,
                enabled = canTest,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = red),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
            ) {
                // The glyph is given an explicit color instead of the button's content color, so
                // it is switched to muted by hand to match the disabled state.
                AppGlyph("test", if (canTest) white else muted, Modifier.size(15.dp))
                Spacer(Modifier.width(6.dp))
                Text("Activar", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
