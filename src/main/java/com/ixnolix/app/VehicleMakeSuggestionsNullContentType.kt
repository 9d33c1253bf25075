package com.ixnolix.app

// Default content type: no item has one
object VehicleMakeSuggestionsNullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type.
     */
    override fun invoke(item: Any?): Any? {
        // The item is ignored, so every input gets the same answer, null included.
        return null
    }
}
