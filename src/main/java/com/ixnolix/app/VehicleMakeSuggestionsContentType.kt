/*
 * Looks up the string at an index and returns its content type.
 */
package com.ixnolix.app

class VehicleMakeSuggestionsContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
