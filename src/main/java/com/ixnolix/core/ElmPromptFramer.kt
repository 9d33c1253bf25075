/*
 * Splits chunked adapter text into responses that end at each '>' prompt, keeping the prompt and
 * carrying partial text between feed calls; reset drops that text.
 */
package com.ixnolix.core

/** Read one complete ELM327 response per prompt and reject non-ASCII or oversized data. */
class ElmPromptFramer(private val maxCharacters: Int = 16384) {
    init {
        require(maxCharacters > 0)
    }

    private val pending = StringBuilder()

    fun feed(chunk: String): ParseResult<List<String>> {
        val completed = mutableListOf<String>()
        for (character in chunk) {
            // Any character above 0x7F, or a control character other than CR, LF or tab, aborts
            // the chunk and discards both the pending text and the responses already completed in
            // it.
            if (character.code > 0x7F || character.code < 0x20 && character !in "\r\n\t") {
                pending.clear()
                return ParseResult.Failure("Carácter no ASCII en la respuesta del adaptador")
            }
            pending.append(character)
            if (pending.length > maxCharacters) {
                pending.clear()
                return ParseResult.Failure("Respuesta del adaptador demasiado grande")
            }
            if (character == '>') {
                completed += pending.toString()
                pending.clear()
            }
        }
        return ParseResult.Success(completed)
    }

    fun reset() {
        pending.clear()
    }

    val hasIncompleteResponse: Boolean
        get() = pending.isNotEmpty()
}
