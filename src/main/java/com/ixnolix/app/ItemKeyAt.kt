/*
 * Maps a list index to the key computed from that item.
 */
package com.ixnolix.app

class ItemKeyAt(
  private val key: (Any?) -> Any,
  private val items: List<*>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
