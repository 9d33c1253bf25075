package com.ixnolix.app

/**
 * Content-type function that returns null for every item, whatever is passed in.
 */
class NullItemContentType : (Any?) -> Nothing? {
  /**
   * The Nothing? return type means null is the only result this can produce.
   */
  override fun invoke(item: Any?): Nothing? = null
}
