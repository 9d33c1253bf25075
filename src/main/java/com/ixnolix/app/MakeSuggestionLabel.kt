/*
 * Composable label content for a make suggestion, drawn as 11sp text that is bold only when
 * isSelected is true. The RowScope parameter is required by the slot's function type and is not
 * used.
 */
package com.ixnolix.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal class MakeSuggestionLabel(
    private val make: String,
    private val isSelected: Boolean,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            make,
            fontSize = 11.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
