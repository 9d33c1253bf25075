/*
 * Models a transport outcome as either a value or a failure kind with detail.
 */
package com.ixnolix.core

sealed interface TransportResult<out T> {
    data class Success<T>(val value: T) : TransportResult<T>
    data class Failure(val kind: TransportFailure, val detail: String) : TransportResult<Nothing>
}
