/*
 * A suspending contract to connect, disconnect and read payloads for an OBD request, with a
 * default read timeout of 2000 ms.
 */
package com.ixnolix.core

interface DiagnosticTransport {
    suspend fun connect(): TransportResult<Unit>
    suspend fun disconnect()
    suspend fun read(request: ObdReadRequest, timeoutMillis: Long = 2_000): TransportResult<List<DiagnosticPayload>>
}
