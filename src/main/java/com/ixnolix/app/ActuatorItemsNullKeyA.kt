/*
 * Key function that ignores its item and always returns null.
 */
package com.ixnolix.app

private object ActuatorItemsNullKeyA : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
