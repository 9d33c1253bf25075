package com.ixnolix.app

/**
 * Key function that returns null for every item, whatever is passed in.
 */
class NullItemKey : (Any?) -> Nothing? {
  override fun invoke(item: Any?): Nothing? = null
}
