/*
 * Click action that copies the fields of one catalog model entry into the form's state holders.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableState
import com.ixnolix.core.identity.CatalogModelEntry
import com.ixnolix.core.identity.PowertrainType
import com.ixnolix.core.identity.VehicleCategory

internal class ModelSuggestionClick(
    private val entry: CatalogModelEntry,
    private val modelInput: MutableState<String>,
    private val yearInput: MutableState<String>,
    private val powertrain: MutableState<PowertrainType>,
    private val category: MutableState<VehicleCategory>,
    private val cylindersInput: MutableState<String>,
    private val displayName: MutableState<String>,
    private val makeInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setModelInput(modelInput, entry.model)
        // The year comes from entry.yearEnd as its decimal string, so 2019 becomes "2019".
        setYearInput(yearInput, entry.yearEnd.toString())
        setPowertrain(powertrain, entry.powertrain)
        setCategory(category, entry.category)
        // A null cylinderCount falls back to 6, giving "6". A count of 4 gives "4".
        setCylindersInput(cylindersInput, (entry.cylinderCount ?: 6).toString())
        // The display name is filled only when blank, so a name already typed is kept. It joins
        // the current make input and the model, so make X and model Y give "X Y".
        if (getDisplayName(displayName).isBlank()) {
            setDisplayName(displayName, "${getMakeInput(makeInput)} ${entry.model}")
        }
    }
}
