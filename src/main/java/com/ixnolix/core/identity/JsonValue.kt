/*
 * Models JSON as a sealed tree of objects, arrays, strings, numbers, booleans and null, with typed
 * lookups on objects. serialize walks the tree recursively into one shared StringBuilder, while
 * parse trims its input and hands it to MiniJsonParser. Because toString is serialize, printing
 * any node yields compact JSON with no whitespace.
 */
package com.ixnolix.core.identity

/**
 * A minimal JSON value tree with a serializer and parser.
 */
sealed class JsonValue {
    data class JsonObject(val fields: Map<String, JsonValue>) : JsonValue() {
        /**
         * Each getter returns null both when the key is absent and when the value has another
         * type, so callers cannot tell the two apart.
         */
        fun getString(key: String): String? = (fields[key] as? JsonString)?.value
        /**
         * Number.toInt converts, so a stored 3.9 comes back as 3.
         */
        fun getInt(key: String): Int? = (fields[key] as? JsonNumber)?.value?.toInt()
        fun getLong(key: String): Long? = (fields[key] as? JsonNumber)?.value?.toLong()
        fun getDouble(key: String): Double? = (fields[key] as? JsonNumber)?.value?.toDouble()
        fun getBoolean(key: String): Boolean? = (fields[key] as? JsonBoolean)?.value
        fun getObject(key: String): JsonObject? = fields[key] as? JsonObject
        fun getArray(key: String): JsonArray? = fields[key] as? JsonArray
    }

    data class JsonArray(val items: List<JsonValue>) : JsonValue()
    data class JsonString(val value: String) : JsonValue()
    data class JsonNumber(val value: Number) : JsonValue()
    data class JsonBoolean(val value: Boolean) : JsonValue()
    data object JsonNull : JsonValue()

    /**
     * toString returns the serialized JSON, so string templates and logging emit JSON text. It is
     * final, so the data classes below keep it instead of generating their own.
     */
    final override fun toString(): String = serialize(this)

    companion object {
        fun serialize(value: JsonValue): String {
            val sb = StringBuilder()
            writeTo(value, sb)
            return sb.toString()
        }

        private fun writeTo(value: JsonValue, sb: StringBuilder) {
            when (value) {
                is JsonObject -> {
                    sb.append("{")
                    // Fields are written in the map's iteration order, and a comma follows every
                    // entry but the last, so an object holding a mapped to an array of 1 and null
                    // becomes {"a":[1,null]}.
                    val entries = value.fields.entries.toList()
                    for (i in entries.indices) {
                        val (k, v) = entries[i]
                        writeString(k, sb)
                        sb.append(":")
                        writeTo(v, sb)
                        if (i < entries.size - 1) sb.append(",")
                    }
                    sb.append("}")
                }
                is JsonArray -> {
                    sb.append("[")
                    for (i in value.items.indices) {
                        writeTo(value.items[i], sb)
                        if (i < value.items.size - 1) sb.append(",")
                    }
                    sb.append("]")
                }
                is JsonString -> {
                    writeString(value.value, sb)
                }
                is JsonNumber -> {
                    // Number.toString decides the text, so Int 1 writes 1 but Double 1.0 writes
                    // 1.0.
                    sb.append(value.value.toString())
                }
                is JsonBoolean -> {
                    sb.append(if (value.value) "true" else "false")
                }
                is JsonNull -> {
                    sb.append("null")
                }
            }
        }

        private fun writeString(s: String, sb: StringBuilder) {
            sb.append('"')
            for (c in s) {
                // Quote, backslash and the five named control characters get their short escapes;
                // everything at code 32 or above is copied unchanged, including non-ASCII.
                when (c) {
                    '"' -> sb.append("\\\"")
                    '\\' -> sb.append("\\\\")
                    '\b' -> sb.append("\\b")
                    '\u000c' -> sb.append("\\f")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    else -> {
                        if (c.code < 32) {
                            sb.append(String.format("\\u%04x", c.code))
                        } else {
                            sb.append(c)
                        }
                    }
                }
            }
            sb.append('"')
        }

        fun parse(json: String): JsonValue {
            val parser = MiniJsonParser(json.trim())
            return parser.parse()
        }
    }
}
