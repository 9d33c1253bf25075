/*
 * Renders one fault's detail inside a column: a heading with the code and a status pill, then the
 * fault's title, its description and a label saying where the code comes from.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.ixnolix.core.DiagnosticFault
import com.ixnolix.core.FaultSeverity

@Composable
fun ColumnScope.DiagnosticPanelContent(fault: DiagnosticFault, isDemo: Boolean) {
    FlexibleHeading {
        // Warnings show the code in Amber and every other severity in White; the pill below
        // repeats the same warning test, so code and pill change colour together.
        Text(
            fault.code,
            color = if (fault.severity == FaultSeverity.WARNING) Amber else White,
            fontSize = 24.sp,
            fontFamily = FontFamily.Monospace,
            fontWeight = FontWeight.Bold,
        )
        StatusPill(fault.status, if (fault.severity == FaultSeverity.WARNING) Amber else Muted)
    }
    Text(fault.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Text(fault.description, color = Muted, fontSize = 13.sp, lineHeight = 21.sp)
    // isDemo only switches this label's text, and every fault field above is shown the same either
    // way.
    Kicker(if (isDemo) "CÓDIGO SIMULADO" else "CÓDIGO OBD-II (SAE J2012)", Muted)
}
