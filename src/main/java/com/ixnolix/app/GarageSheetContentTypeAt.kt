/*
 * Maps a list index to the content type derived from that item.
 */
package com.ixnolix.app

class GarageSheetContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
