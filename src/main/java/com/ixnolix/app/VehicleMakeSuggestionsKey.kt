/*
 * Returns the key computed for the string at a given index.
 */
package com.ixnolix.app

class VehicleMakeSuggestionsKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
