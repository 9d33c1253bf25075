/*
 * Turns one JSON text into a JsonValue tree by recursive descent over a single cursor, pos, which
 * every reader advances past what it consumed. readValue dispatches on the first non-blank
 * character to the object, array, string, number or literal reader, and the object and array
 * readers call readValue again for each member. Every error goes through fail, which throws with
 * the cursor position, so an instance parses its text once and cannot be reused.
 */
package com.ixnolix.core.identity

/**
 * Recursive-descent parser behind [JsonValue.parse]. Objects keep their key order, integers become
 * Long and numbers with a fraction or exponent Double; malformed input throws
 * IllegalArgumentException.
 */
internal class MiniJsonParser(private val text: String) {
    /**
     * Index of the next unread character; each reader is entered on its own first character and
     * leaves pos just past its last one.
     */
    private var pos = 0

    fun parse(): JsonValue {
        val value = readValue()
        skipWhitespace()
        // Anything after the first complete value is rejected rather than ignored.
        if (pos != text.length) fail("Contenido inesperado tras el valor JSON")
        return value
    }

    private fun readValue(): JsonValue {
        skipWhitespace()
        // Empty or all-blank input, or a text cut off where a value should begin, ends here.
        if (pos >= text.length) fail("JSON incompleto")
        return when (val c = text[pos]) {
            '{' -> readObject()
            '[' -> readArray()
            '"' -> JsonValue.JsonString(readString())
            't' -> readLiteral("true", JsonValue.JsonBoolean(true))
            'f' -> readLiteral("false", JsonValue.JsonBoolean(false))
            'n' -> readLiteral("null", JsonValue.JsonNull)
            else -> if (c == '-' || c.isDigit()) readNumber() else fail("Carácter inesperado '$c'")
        }
    }

    private fun readObject(): JsonValue.JsonObject {
        // Steps over the '{' that readValue has already seen.
        pos++
        val fields = LinkedHashMap<String, JsonValue>()
        skipWhitespace()
        // {} returns at once; otherwise the loop demands a key, so a trailing comma as in {"a":1,}
        // fails at the key check below.
        if (peek() == '}') { pos++; return JsonValue.JsonObject(fields) }
        while (true) {
            skipWhitespace()
            if (peek() != '"') fail("Se esperaba una clave de texto")
            val key = readString()
            skipWhitespace()
            expect(':')
            // A repeated key replaces the earlier value, and the LinkedHashMap keeps the position
            // where that key first appeared.
            fields[key] = readValue()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                '}' -> { pos++; return JsonValue.JsonObject(fields) }
                else -> fail("Se esperaba ',' o '}'")
            }
        }
    }

    private fun readArray(): JsonValue.JsonArray {
        pos++
        val items = mutableListOf<JsonValue>()
        skipWhitespace()
        // [] returns at once; a trailing comma as in [1,] sends ']' to readValue, which fails on
        // it as an unexpected character.
        if (peek() == ']') { pos++; return JsonValue.JsonArray(items) }
        while (true) {
            items += readValue()
            skipWhitespace()
            when (peek()) {
                ',' -> pos++
                ']' -> { pos++; return JsonValue.JsonArray(items) }
                else -> fail("Se esperaba ',' o ']'")
            }
        }
    }

    private fun readString(): String {
        expect('"')
        val sb = StringBuilder()
        while (true) {
            if (pos >= text.length) fail("Texto JSON sin cerrar")
            when (val c = text[pos++]) {
                '"' -> return sb.toString()
                '\\' -> {
                    if (pos >= text.length) fail("Escape JSON incompleto")
                    when (val e = text[pos++]) {
                        '"', '\\', '/' -> sb.append(e)
                        'b' -> sb.append('\b')
                        'f' -> sb.append('\u000c')
                        'n' -> sb.append('\n')
                        'r' -> sb.append('\r')
                        't' -> sb.append('\t')
                        'u' -> {
                            val hex = text.substring(pos, minOf(pos + 4, text.length))
                            sb.append(hex.takeIf { it.length == 4 }?.toIntOrNull(16)?.toChar() ?: fail("Escape \\u inválido"))
                            pos += 4
                        }
                        else -> fail("Escape JSON inválido '\\$e'")
                    }
                }
                else -> sb.append(c)
            }
        }
    }

    private fun readNumber(): JsonValue.JsonNumber {
        val start = pos
        // Takes the whole run of number characters without checking their order and leaves the
        // judgement to the conversion: "12" becomes 12, "1.5e3" 1500.0, while "1-2" is one token
        // and fails, as does an integer beyond the Long range.
        while (pos < text.length && text[pos] in "+-0123456789.eE") pos++
        val raw = text.substring(start, pos)
        // Integers stay exact as Long; only a fraction or exponent makes a Double.
        val number: Number? = if (raw.any { it in ".eE" }) raw.toDoubleOrNull() else raw.toLongOrNull()
        return JsonValue.JsonNumber(number ?: fail("Número JSON inválido '$raw'"))
    }

    private fun readLiteral(word: String, value: JsonValue): JsonValue {
        // The whole word must match at pos, so "tru" fails; a word followed by more letters, as in
        // "truex", passes here and fails later at the separator or end-of-text check.
        if (!text.startsWith(word, pos)) fail("Literal JSON inválido")
        pos += word.length
        return value
    }

    private fun expect(c: Char) {
        if (peek() != c) fail("Se esperaba '$c'")
        pos++
    }

    /**
     * Null past the end, so callers' comparisons go to fail() instead of raising an index error.
     */
    private fun peek(): Char? = text.getOrNull(pos)

    private fun skipWhitespace() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }

    private fun fail(message: String): Nothing = throw IllegalArgumentException("$message (posición $pos)")
}
