/*
 * Builds the row content for a lazy list of catalog models. The returned lambda takes an index and
 * looks up that entry. The row counts as selected when the entry's model matches modelInput,
 * ignoring case, so "civic" selects an entry whose model is "Civic". Selection only changes
 * colours: a tinted red fill with red text and border, or a transparent fill with white text and a
 * line-coloured border. An index outside items throws.
 */
package com.ixnolix.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.ixnolix.core.identity.CatalogModelEntry
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.VehicleCategory

// ─── Model row ────────────────────────────────────────────────────────────────

fun AddVehicleSheetModelItem(items: List<CatalogModelEntry>,
    modelInput: MutableState<String>,
    yearInput: MutableState<String>,
    powertrain: MutableState<PowertrainType>,
    category: MutableState<VehicleCategory>,
    cylindersInput: MutableState<String>,
    displayName: MutableState<String>,
    makeInput: MutableState<String>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry    = items[index]
    val selected = modelInput.value.equals(entry.model, ignoreCase = true)

    // Remembered, keyed on the entry and every form state holder the click writes.
    val onClick = remember(modelInput, entry, yearInput, powertrain, category, cylindersInput, displayName, makeInput) {
        // The keys are the state holders themselves, not their values, so typing into the fields
        // keeps the same handler instance; it is rebuilt only when the entry or a holder object
        // changes.
        AddVehicleSheetModelClick(entry, modelInput, yearInput, powertrain, category, cylindersInput, displayName, makeInput)
    }

    OutlinedButton(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = if (selected) red.copy(alpha = 0.2f) else Color.Transparent,
            contentColor   = if (selected) red else white
        ),
        border = BorderStroke(1.dp, if (selected) red else line)
    ) { AddVehicleSheetModelLabel(entry, selected) }
}
