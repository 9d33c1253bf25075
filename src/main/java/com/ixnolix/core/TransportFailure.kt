/*
 * Lists the ways a transport call can fail.
 */
package com.ixnolix.core

enum class TransportFailure { NOT_CONNECTED, TIMEOUT, CANCELLED, ADAPTER_ERROR, INVALID_RESPONSE, IO_ERROR }
