/*
 * Checks a raw UDS reply against the request that produced it. It returns either the negative
 * response code or the positive bytes that follow the service ID.
 */
package com.ixnolix.core

object UdsCodec {
    fun parse(
        payload: DiagnosticPayload,
        requestServiceId: Int,
        expectedEcho: List<Int> = emptyList(),
    ): ParseResult<UdsResponse> {
        // Capping the ID at 0xBF keeps the positive reply ID within one byte.
        if (requestServiceId !in 0..0xBF || expectedEcho.any { it !in 0..0xFF }) return ParseResult.Failure("Solicitud inválida")
        val bytes = payload.bytes
        if (bytes.first() == 0x7F) {
            return if (bytes.size == 3 && bytes[1] == requestServiceId) ParseResult.Success(UdsResponse.Negative(bytes[1], bytes[2]))
            else ParseResult.Failure("Respuesta negativa truncada o de otro servicio")
        }
        // A positive reply adds 0x40 to the request ID, so a 0x22 request expects 0x62.
        val positiveService = requestServiceId + 0x40
        if (bytes.first() != positiveService) return ParseResult.Failure("Respuesta de un servicio diferente")
        val echo = bytes.drop(1)
        if (echo.size < expectedEcho.size || echo.take(expectedEcho.size) != expectedEcho) {
            return ParseResult.Failure("Subfunción o identificador de respuesta diferente")
        }
        // A session-control reply carries 0x50, the subfunction and four timing bytes.
        if (requestServiceId == 0x10 && bytes.size != 6) return ParseResult.Failure("Faltan temporizadores de sesión UDS")
        return ParseResult.Success(UdsResponse.Positive(bytes.first(), echo))
    }
}
