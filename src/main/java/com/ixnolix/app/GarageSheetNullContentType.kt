package com.ixnolix.app

// Default content type for the vehicle list items: always null.
object GarageSheetNullContentType : Function1<Any?, Void?> {
    /**
     * Every item shares one null content type, so all rows are treated alike.
     */
    override fun invoke(it: Any?): Nothing? = null
}
