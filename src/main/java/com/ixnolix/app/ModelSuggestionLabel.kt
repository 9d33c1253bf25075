/*
 * Composable label content for a model suggestion, showing entry.model as 11sp text that is bold
 * when isSelected is true and normal otherwise. The RowScope parameter is required by the slot's
 * function type and is not used.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.ixnolix.core.identity.CatalogModelEntry

internal class ModelSuggestionLabel(
    private val entry: CatalogModelEntry,
    private val isSelected: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            entry.model,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
