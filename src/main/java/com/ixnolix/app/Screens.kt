/*
 * Renders the app's screens from a SessionSnapshot: a connection card, LazyListScope builders for
 * the dashboard, diagnostic and history tabs, and a profile sheet body. Each one reads the
 * snapshot's phase, isConnected, profile and nullable telemetry, fault, freeze-frame and monitor
 * data, and draws them. Every user action goes back to the caller through a lambda, and nothing
 * here holds state. The list builders only add items, so they must be called inside a lazy list's
 * content block. The private ReadingRow and MonitorRow format the label and value lines used by
 * the data cards.
 */
package com.ixnolix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixnolix.core.EventLevel
import com.ixnolix.core.SessionPhase
import com.ixnolix.core.SessionSnapshot
import com.ixnolix.core.identity.VehicleRecord

/**
 * Shown on every tab: the active vehicle, the session's latest message and the link actions.
 * While disconnected, a demo vehicle offers the simulator and any other vehicle the ELM327
 * adapter picker; once connected only "Desconectar" remains.
 */
@Composable
fun ConnectionCard(
    state: SessionSnapshot,
    activeVehicle: VehicleRecord,
    onOpenGarage: () -> Unit,
    onConnectDemo: () -> Unit,
    onConnectReal: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // The header pill follows the link state, but the buttons at the bottom pick their action from
    // the link state and then from the vehicle.
    PanelCard(Modifier.fillMaxWidth()) {
        FlexibleHeading {
            Kicker("VEHÍCULO ACTIVO")
            if (state.isConnected) {
                // The label and colour come from state.profile.isDemo: Amber for the simulator and
                // Green for a real link. The third argument is true only in this connected branch.
                StatusPill(if (state.profile.isDemo) "SIMULADOR CONECTADO" else "ENLACE OBD-II ACTIVO", if (state.profile.isDemo) Amber else Green, true)
            } else {
                StatusPill("DESCONECTADO", Muted)
            }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(activeVehicle.displayName, color = White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(state.profile.engine, color = Muted, fontSize = 12.sp)
            }
            OutlinedButton(
                onClick = onOpenGarage,
                border = BorderStroke(1.dp, Line),
                content = ComposableSingletonsScreens.garageButtonText,
            )
        }
        Text(state.message, color = Muted, fontSize = 13.sp, lineHeight = 20.sp)
        // Connection is checked first, so a connected demo session shows only the disconnect
        // action. When disconnected, the choice reads activeVehicle.isDemo, not the
        // state.profile.isDemo used by the pill.
        if (state.isConnected) {
            TextButton(onClick = onDisconnect, content = ComposableSingletonsScreens.disconnectText)
        } else if (activeVehicle.isDemo) {
            Button(onClick = onConnectDemo, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsScreens.connectDemoButton)
        } else {
            Button(onClick = onConnectReal, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsScreens.connectElmButton)
        }
    }
}

/**
 * Panel tab: the RPM gauge with its recent trend, the other telemetry readings and a shortcut to
 * the diagnostic tab. Readings without data show an em dash.
 */
fun LazyListScope.dashboardItems(
    state: SessionSnapshot,
    rpmHistory: List<Float>,
    onExplore: () -> Unit,
) {
    // Telemetry may be null before any reading. Every access below uses a safe call, so a null
    // telemetry gives "—" and "Sin datos" on every card instead of failing.
    val telemetry = state.telemetry
    // One caption per reading: its source, or "Sin datos" when that value is missing.
    val source = if (state.profile.isDemo) "Dato simulado" else "Lectura OBD-II"
    // Only null counts as missing. A speed of 0 is still a reading and gets the source caption,
    // not "Sin datos".
    fun caption(value: Any?) = if (value == null) "Sin datos" else source

    item {
        PanelCard(Modifier.fillMaxWidth()) {
            // The gauge receives a null rpm when there is no telemetry. The second argument is
            // true only while the phase is TESTING.
            RpmGauge(telemetry?.rpm, state.phase == SessionPhase.TESTING)
            TrendChart(rpmHistory)
        }
    }
    item {
        // Two cards per row; a last card on its own takes the whole row.
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            maxItemsInEachRow = 2,
        ) {
            // Integer readings print with toString, so 88 shows as "88". The five cards fill rows
            // of 2, 2 and 1.
            MetricCard("VELOCIDAD", telemetry?.speedKph?.toString() ?: "—", "km/h", caption(telemetry?.speedKph), Modifier.weight(1f))
            MetricCard("REFRIGERANTE", telemetry?.coolantC?.toString() ?: "—", "°C", caption(telemetry?.coolantC), Modifier.weight(1f))
            // String.format uses the default locale, so 12.64 gives "12.6", or "12,6" in a locale
            // that uses a decimal comma.
            MetricCard("BATERÍA", telemetry?.voltage?.let { "%.1f".format(it) } ?: "—", "V", caption(telemetry?.voltage), Modifier.weight(1f))
            // "%.0f" rounds half up, so an engine load of 37.5 shows as "38".
            MetricCard("CARGA DEL MOTOR", telemetry?.engineLoad?.let { "%.0f".format(it) } ?: "—", "%", caption(telemetry?.engineLoad), Modifier.weight(1f))
            MetricCard("AIRE DE ADMISIÓN", telemetry?.airIntakeCelsius?.let { "%.0f".format(it) } ?: "—", "°C", caption(telemetry?.airIntakeCelsius), Modifier.weight(1f))
        }
    }
    item {
        OutlinedButton(
            onClick = onExplore,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            border = BorderStroke(1.dp, Line),
            contentPadding = PaddingValues(16.dp),
            content = ComposableSingletonsScreens.exploreDiagnosticRow,
        )
    }
}

/**
 * Diagnostic tab: the stored-code read with its Mode 04 clear, one card per fault, the freeze
 * frame and the readiness monitors when the ECU returned them. onClear only asks for the
 * confirmation; the caller clears after it.
 */
fun LazyListScope.diagnosticItems(
    state: SessionSnapshot,
    onScan: () -> Unit,
    onClear: () -> Unit,
) {
    val faults = state.faults
    // The SCANNING phase only changes the scan button label and hides the no-codes banner. The
    // buttons are disabled during a scan because they are enabled only when the phase is READY.
    val scanning = state.phase == SessionPhase.SCANNING
    // Reading and clearing need an idle connected session.
    val ready = state.phase == SessionPhase.READY

    item {
        PanelCard(Modifier.fillMaxWidth()) {
            FlexibleHeading {
                Kicker("CÓDIGOS DE AVERÍA (DTC)")
                StatusPill(if (state.profile.isDemo) "SIMULACIÓN" else "MODO 03 OBD-II", if (state.profile.isDemo) Amber else Red)
            }
            Text(
                if (state.isConnected) "Lee los códigos almacenados en la ECU del motor." else "Conecta el vehículo para leer los códigos de avería.",
                color = Muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = onScan, modifier = Modifier.weight(1f), enabled = ready) {
                    // While scanning, the button is disabled because ready is false, so this label
                    // is shown but cannot be tapped.
                    Text(if (scanning) "Leyendo códigos…" else "Leer códigos", fontWeight = FontWeight.Bold)
                }
                // Clearing is offered only while there are codes to clear.
                if (faults.isNotEmpty()) {
                    OutlinedButton(
                        onClick = onClear,
                        enabled = ready,
                        border = BorderStroke(1.dp, Red.copy(alpha = .5f)),
                        content = ComposableSingletonsScreens.clearCodesText,
                    )
                }
            }
        }
    }

    if (faults.isNotEmpty()) {
        // The fault cards are added only when the list is non-empty. Their content type is always
        // null because of NullItemContentType, so all fault cards share one content type.
        items(faults.size, ItemKeyAt(DiagnosticItemsKey(), faults), ItemContentTypeAt(NullItemContentType(), faults)) { index ->
            PanelCard(Modifier.fillMaxWidth()) {
                DiagnosticPanelContent(faults[index], state.profile.isDemo)
            }
        }
    } else if (state.isConnected && !scanning) {
        item(content = ComposableSingletonsScreens.noActiveCodesBanner)
    }

    // The freeze-frame card is added only when the snapshot has one. Each missing field inside it
    // shows as "—".
    state.freezeFrame?.let { frame ->
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                FlexibleHeading(ComposableSingletonsScreens.freezeFrameHeading)
                ReadingRow("Código que lo generó", frame.dtc ?: "—")
                ReadingRow("Régimen", frame.rpm?.let { "$it rpm" } ?: "—")
                ReadingRow("Velocidad", frame.speedKph?.let { "$it km/h" } ?: "—")
                ReadingRow("Refrigerante", frame.coolantC?.let { "$it °C" } ?: "—")
                // The doubled percent sign prints a literal "%", so a load of 42.4 shows as "42
                // %".
                ReadingRow("Carga del motor", frame.engineLoad?.let { "%.0f %%".format(it) } ?: "—")
            }
        }
    }

    // The monitor card appears only when monitorStatus is non-null. Its pill is red with the MIL
    // on and green with it off.
    state.monitorStatus?.let { status ->
        item {
            PanelCard(Modifier.fillMaxWidth()) {
                FlexibleHeading {
                    Kicker("MONITORES DE PREPARACIÓN (I/M)")
                    StatusPill(if (status.milOn) "MIL ENCENDIDA" else "MIL APAGADA", if (status.milOn) Red else Green, true)
                }
                // dtcCount is printed as given, so 0 reads "0 código(s) confirmados por la ECU".
                Text("${status.dtcCount} código(s) confirmados por la ECU", color = Muted, fontSize = 13.sp)
                // Seven monitors are listed, and each one shows one of three states through
                // MonitorRow.
                MonitorRow("Fallo de encendido", status.misfireComplete)
                MonitorRow("Sistema de combustible", status.fuelSystemComplete)
                MonitorRow("Componentes", status.componentComplete)
                MonitorRow("Catalizador", status.catalystComplete)
                MonitorRow("Sistema evaporativo", status.evaporativeComplete)
                MonitorRow("Sensor de oxígeno", status.oxygenSensorComplete)
                MonitorRow("Sistema EGR", status.egrComplete)
            }
        }
    }
}

/**
 * History tab: the session's events, newest first, or the empty-log card, followed by the note
 * that the log lasts only for this session.
 */
fun LazyListScope.historyItems(
    state: SessionSnapshot,
) {
    val events = state.events
    if (events.isEmpty()) {
        item(content = ComposableSingletonsScreens.emptyHistoryCard)
    } else {
        // The rows appear in the order of state.events. This function does no sorting, so the
        // newest-first order must already be in the list.
        items(events.size, ItemKeyAt(HistoryItemsKey(), events), ItemContentTypeAt(NullItemContentType(), events)) { index ->
            val event = events[index]
            // This when has no else branch, so as an expression it compiles only while these three
            // cases cover every EventLevel. A new level needs a colour here.
            val color = when (event.level) {
                EventLevel.INFO -> Muted
                EventLevel.SUCCESS -> Green
                EventLevel.WARNING -> Amber
            }
            Row(
                Modifier.fillMaxWidth().background(Surface, RoundedCornerShape(16.dp)).border(1.dp, Line.copy(alpha = .65f), RoundedCornerShape(16.dp)).padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // RoundedCornerShape(50) means 50 percent corners, which turns the 8 dp box into a
                // round dot.
                Box(Modifier.size(8.dp).background(color, RoundedCornerShape(50)))
                Text(event.text, color = White, fontSize = 13.sp, lineHeight = 19.sp)
            }
        }
    }
    // This banner sits outside the if/else, so it always ends the list, whether or not there are
    // events.
    item(content = ComposableSingletonsScreens.temporaryLogBanner)
}

/**
 * Profile sheet body: the active vehicle with its engine and link state, and the way into the
 * garage to change it.
 */
@Composable
fun ProfileContent(
    state: SessionSnapshot,
    activeVehicle: VehicleRecord,
    onOpenGarage: () -> Unit,
) {
    PanelCard(Modifier.fillMaxWidth()) {
        FlexibleHeading {
            Kicker("VEHÍCULO ACTIVO", Red)
            // The label, the colour and the third argument all follow state.isConnected.
            StatusPill(if (state.isConnected) "CONECTADO" else "DESCONECTADO", if (state.isConnected) Green else Muted, state.isConnected)
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(activeVehicle.displayName, color = White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(state.profile.engine, color = Muted, fontSize = 13.sp)
            // The demo note reads activeVehicle.isDemo, so it depends on the chosen vehicle, not
            // on the session profile.
            if (activeVehicle.isDemo) Text("Vehículo de demostración", color = Amber, fontSize = 12.sp)
        }
        Button(onClick = onOpenGarage, modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsScreens.openGarageButtonText)
    }
}

/**
 * One label and value line of a data card; the value is monospace so digits line up.
 */
@Composable
private fun ReadingRow(label: String, value: String, color: Color = White) {
    // SpaceBetween puts the label at the left edge and the value at the right edge of the
    // full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Muted, fontSize = 12.sp)
        Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = FontFamily.Monospace)
    }
}

/**
 * A readiness monitor: null means the ECU reports it as not supported.
 */
@Composable
private fun MonitorRow(label: String, complete: Boolean?) {
    // The three cases map true, false and null to green, amber and muted text, so every monitor
    // always shows one of these three labels.
    when (complete) {
        true -> ReadingRow(label, "Completo", Green)
        false -> ReadingRow(label, "Incompleto", Amber)
        null -> ReadingRow(label, "No soportado", Muted)
    }
}
