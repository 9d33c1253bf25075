/*
 * Holds fixed Compose content lambdas for the actuator screens: button labels, test-result
 * headings and a catalog header. Each is typed to the receiver scope of the slot it fills:
 * RowScope for button content, FlowRowScope for headings and LazyItemScope for a list item.
 * Because each one is stored once in an object, the same lambda instance is reused on every
 * composition instead of being rebuilt.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsActuatorScreens {

    /**
     * The 20 dp glyph and an 8 dp Spacer come before the label, so the icon sits left of the text
     * in the row.
     */
    internal val emergencyStopButton: @Composable RowScope.() -> Unit = {
        AppGlyph("close", white, Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            text = "PARADA DE EMERGENCIA · RESTAURAR ECU",
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
        )
    }

    /**
     * Kicker and pill share one color, green here and red in abortedHeading, so the outcome shows
     * by color as well as text.
     */
    internal val successHeading: @Composable FlowRowScope.() -> Unit = {
        Kicker("RESULTADO DE PRUEBA", green)
        StatusPill("ÉXITO", green)
    }

    internal val backToCatalogText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Aceptar y volver al catálogo",
            color = white,
            fontSize = 12.sp,
        )
    }

    internal val understoodText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Entendido",
            color = white,
            fontSize = 12.sp
        )
    }

    internal val abortedHeading: @Composable FlowRowScope.() -> Unit = {
        Kicker("PRUEBA INTERRUMPIDA", red)
        StatusPill("ABORTADA", red)
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cerrar",
            color = white,
            fontSize = 12.sp,
        )
    }

    /**
     * Only the top gets 8 dp of padding, so extra space falls above the header text and not below
     * it.
     */
    internal val catalogHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "CATÁLOGO DE ACTUADORES DISPONIBLES",
            modifier = Modifier
                .padding(top = 8.dp),
            color = muted,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.4.sp,
        )
    }
}
