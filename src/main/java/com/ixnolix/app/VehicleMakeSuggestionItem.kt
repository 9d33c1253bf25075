/*
 * Renders one make suggestion in a lazy list as an outlined button that is highlighted when it
 * matches the current make input and applies the suggestion when clicked.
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

/**
 * Has the (LazyItemScope, Int) item-content shape, so it can be passed straight to an index-based
 * items call; the index must lie within items.
 */
class VehicleMakeSuggestionItem(
    private val items: List<String>,
    private val makeInput: MutableState<String>,
    private val modelInput: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val suggestion = items[index]
        // The match ignores case, so the input "audi" highlights the suggestion "Audi".
        val selected = readMakeInput(makeInput).equals(suggestion, ignoreCase = true)
        // The click lambda is remembered per input state and suggestion, so recompositions reuse
        // it until one of these changes.
        val onClick = remember(makeInput, suggestion, modelInput) {
            { addVehicleSheetMakeClick(suggestion, makeInput, modelInput) }
        }

        OutlinedButton(
            onClick = onClick,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = if (selected) red.copy(alpha = 0.20f) else Color.Transparent,
                contentColor = if (selected) red else white,
            ),
            border = BorderStroke(1.dp, if (selected) red else line),
        ) {
            addVehicleSheetMakeLabel(suggestion, selected = selected)
        }
    }
}
