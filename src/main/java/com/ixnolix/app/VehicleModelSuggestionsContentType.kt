/*
 * Looks up the possibly null item at an index and returns its content type.
 */
package com.ixnolix.app

class VehicleModelSuggestionsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
