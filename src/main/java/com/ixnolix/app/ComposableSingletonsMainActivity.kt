/*
 * Holds fixed pieces of Compose UI as values of one object, so each lambda is built once, when the
 * object is first used, and the same instance is passed on each time. They cover the app root with
 * and without IxnolixTheme, the parts of a dialog that confirms clearing trouble codes, two icons
 * and the header of a lazy list.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsMainActivity {
    internal val themedApp: @Composable () -> Unit = {
        IxnolixTheme {
            IxnolixApp()
        }
    }

    /**
     * The RowScope receiver means this can only be called where a RowScope is in scope, such as a
     * slot laid out as a Row.
     */
    internal val confirmClearText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Confirmar y borrar",
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * The lambda only shows this warning and sends nothing itself. Its colour is Muted, which sets
     * it apart from the White title.
     */
    internal val clearCodesDialogText: @Composable () -> Unit = {
        Text(
            text = "Esta acción enviará la solicitud OBD-II Modo 04 a la ECU del motor. Se borrarán los códigos DTC activos, se apagará el testigo MIL (Check Engine) y se reiniciarán los monitores de preparación I/M.\n\n¿Deseas continuar?",
            color = Muted,
            fontSize = 13.sp,
            lineHeight = 18.sp,
        )
    }

    internal val clearCodesDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Borrar códigos de avería (Modo 04)",
            color = White,
            fontWeight = FontWeight.Bold,
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = White,
        )
    }

    internal val closeIcon: @Composable () -> Unit = {
        AppGlyph("close")
    }

    /**
     * Being a LazyItemScope lambda, it belongs inside a lazy list item. Its colour is Muted at 75%
     * alpha.
     */
    internal val labHeader: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "IXNOLIX LAB  /  IDENTIDAD & TELEMETRÍA OBD-II (P0-P4)",
            modifier = Modifier.fillMaxWidth().padding(top = 7.dp),
            color = Muted.copy(alpha = 0.75f),
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 1.3.sp,
        )
    }

    /**
     * Unlike the entry above, this renders the app without IxnolixTheme, so it depends on whatever
     * theme encloses it.
     */
    internal val unthemedApp: @Composable () -> Unit = {
        IxnolixApp()
    }

    /**
     * Passes an explicit 21 dp size, while closeIcon calls AppGlyph with no modifier.
     */
    internal val settingsIcon: @Composable () -> Unit = {
        AppGlyph("settings", modifier = Modifier.size(21.dp))
    }
}
