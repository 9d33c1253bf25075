/*
 * Click action that passes the chosen make to setMakeInput, then passes an empty string to
 * setModelInput.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableState

internal class MakeSuggestionClick(
    private val make: String,
    private val makeInput: MutableState<String>,
    private val modelInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setMakeInput(makeInput, make)
        setModelInput(modelInput, "")
    }
}
