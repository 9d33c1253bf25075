/*
 * Returns the key computed for the possibly null item at an index.
 */
package com.ixnolix.app

class VehicleModelSuggestionsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
