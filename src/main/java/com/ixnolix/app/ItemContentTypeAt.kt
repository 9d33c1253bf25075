/*
 * Maps a list index to the contentType of that item.
 */
package com.ixnolix.app

class ItemContentTypeAt(
  private val contentType: (Any?) -> Any?,
  private val items: List<*>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
