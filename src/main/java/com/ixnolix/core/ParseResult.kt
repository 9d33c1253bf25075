/*
 * Holds a parsed value or a failure reason; Failure fits any T through Nothing.
 */
package com.ixnolix.core

sealed interface ParseResult<out T> {
    data class Success<T>(val value: T) : ParseResult<T>
    data class Failure(val reason: String) : ParseResult<Nothing>
}
