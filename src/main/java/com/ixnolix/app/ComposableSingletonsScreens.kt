/*
 * Holds fixed Compose content lambdas for Spanish-language screen pieces: button labels, info
 * banners, and the cards for locked actuators and an empty history. Each piece is stored once as
 * an object property, so callers pass the same lambda instance rather than building a new one.
 * Each property's type fixes the receiver scope (RowScope, ColumnScope, LazyItemScope or
 * FlowRowScope) it runs in, which decides which slots it can be passed to. Some lambdas nest
 * others: the card lambdas hand a ColumnScope body to PanelCard, and one body hands a FlowRowScope
 * heading to FlexibleHeading.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Every property is an internal, immutable lambda whose text and styling are literals, so it
 * captures no state and draws the same output on every call.
 */
object ComposableSingletonsScreens {
    internal val garageButtonText: @Composable() (RowScope.() -> Unit) = {
        Text("Mi Garaje", color = White, fontSize = 12.sp)
    }

    /**
     * The number in parentheses is part of the string literal, so it does not change with any
     * value elsewhere in the code.
     */
    internal val clearCodesText: @Composable() (RowScope.() -> Unit) = {
        Text("Borrar (04)", color = Red, fontWeight = FontWeight.Bold)
    }

    internal val stopAndRestoreDemoText: @Composable() (RowScope.() -> Unit) = {
        Text("Detener y restaurar demo", fontWeight = FontWeight.Bold)
    }

    /**
     * InfoBanner gets its title, body, accent colour and icon name by position; the LazyItemScope
     * receiver means this lambda can only be passed where a lazy-list item's content is expected.
     */
    internal val noActiveCodesBanner: @Composable() (LazyItemScope.() -> Unit) = {
        InfoBanner(
            "Sin códigos activos",
            "No se encontraron códigos de avería (DTC) almacenados en la ECU (MIL apagada).",
            Green,
            "check"
        )
    }

    internal val disconnectText: @Composable() (RowScope.() -> Unit) = {
        Text("Desconectar", color = Muted, fontSize = 12.sp)
    }

    /**
     * Children are placed in call order: icon, a 6.dp gap, then the label. connectDemoButton below
     * reverses this, with the label first and an arrow after an 8.dp gap.
     */
    internal val connectElmButton: @Composable() (RowScope.() -> Unit) = {
        AppGlyph("bluetooth", White, Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Conectar ELM327", fontWeight = FontWeight.Bold)
    }

    /**
     * No colour is passed to AppGlyph here, so it uses that parameter's default.
     */
    internal val connectDemoButton: @Composable() (RowScope.() -> Unit) = {
        Text("Conectar demo", fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        AppGlyph("arrow", modifier = Modifier.size(16.dp))
    }

    /**
     * This refers to actuatorsLockedCardBody, which is declared further down. That works because
     * the property is read only when the lambda runs, after the object has finished initialising.
     * The same holds for emptyHistoryCard.
     */
    internal val actuatorsLockedCard: @Composable() (LazyItemScope.() -> Unit) = {
        PanelCard(Modifier.fillMaxWidth(), actuatorsLockedCardBody)
    }

    /**
     * Modifier.weight is only reachable through the RowScope receiver. It gives the text all
     * leftover width, which pushes the trailing arrow to the row's end.
     */
    internal val exploreDiagnosticRow: @Composable() (RowScope.() -> Unit) = {
        AppGlyph("diagnostic", Red)
        Spacer(Modifier.width(12.dp))
        Text(
            "Explorar diagnóstico",
            modifier = Modifier.weight(1f),
            color = White,
            fontWeight = FontWeight.SemiBold
        )
        AppGlyph("arrow", Red)
    }

    internal val operationalSafetyHeading: @Composable() (FlowRowScope.() -> Unit) = {
        Kicker("SEGURIDAD OPERATIVA", Amber)
        StatusPill("VEHÍCULO REAL", Amber)
    }

    /**
     * The FlowRowScope heading comes first, then a row that pairs the lock icon with a column of
     * title and explanation.
     */
    internal val actuatorsLockedCardBody: @Composable() (ColumnScope.() -> Unit) = {
        FlexibleHeading(operationalSafetyHeading)
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AppGlyph("lock", Red, Modifier.size(26.dp))
            // weight(1f) gives the column the width left after the 26.dp icon and the 12.dp
            // spacing, so the long paragraph wraps inside it instead of widening the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "Pruebas de actuadores deshabilitadas",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold
                )
                // A lineHeight of 18.sp over a 12.sp font gives a line spacing of 18 / 12 = 1.5.
                Text(
                    "Por motivos de seguridad y conforme al plan (Fase P4), las pruebas activas de corte de inyección y balance de cilindros están restringidas al modo de simulación. No se enviarán órdenes de control bidireccional a la ECU.",
                    color = Muted,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

    internal val cylinderBalanceBanner: @Composable() (LazyItemScope.() -> Unit) = {
        InfoBanner(
            "Prueba de balance · simulación",
            "Selecciona un cilindro para observar una caída ficticia de RPM durante 5 segundos. La prueba no controla un inyector real.",
            Red,
            "test"
        )
    }

    internal val hardwareProtectedBanner: @Composable() (LazyItemScope.() -> Unit) = {
        // Accent colour is left at InfoBanner's default
        InfoBanner(
            "Control de hardware protegido",
            "Las pruebas reales requieren compatibilidad del vehículo, datos del fabricante y un procedimiento validado. Esta versión solo permite simulación.",
            iconName = "lock"
        )
    }

    internal val emptyHistoryCard: @Composable() (LazyItemScope.() -> Unit) = {
        PanelCard(Modifier.fillMaxWidth(), emptyHistoryCardBody)
    }

    /**
     * This is the same Kicker-plus-StatusPill pair as operationalSafetyHeading, with both parts in
     * Amber.
     */
    internal val freezeFrameHeading: @Composable() (FlowRowScope.() -> Unit) = {
        Kicker("CUADRO CONGELADO (FREEZE FRAME)", Amber)
        StatusPill("MODO 02 OBD-II", Amber)
    }

    /**
     * No Spacer is placed between these three children, so any gap between them comes from the
     * column that runs this lambda.
     */
    internal val emptyHistoryCardBody: @Composable() (ColumnScope.() -> Unit) = {
        AppGlyph("history", Muted, Modifier.size(32.dp))
        Text("Tu bitácora empieza aquí.", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Conecta la demo para registrar conexiones, lecturas y pruebas simuladas.",
            color = Muted,
            fontSize = 13.sp,
            lineHeight = 21.sp
        )
    }

    /**
     * iconName is passed by name because the colour argument is skipped and left at its default.
     */
    internal val temporaryLogBanner: @Composable() (LazyItemScope.() -> Unit) = {
        InfoBanner(
            "Registro temporal",
            "La bitácora pertenece a esta sesión. Al cerrar el proceso de la app, los datos de demostración se reinician.",
            iconName = "history"
        )
    }

    internal val openGarageButtonText: @Composable() (RowScope.() -> Unit) = {
        Text("Abrir Mi Garaje y cambiar vehículo", fontWeight = FontWeight.Bold)
    }
}
