/*
 * Turns a list index into a key by passing the item at that index to key; a bad index throws.
 */
package com.ixnolix.app

private class ActuatorItemsKeyAt2(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
