/*
 * Checks UdsCodec.parse, which turns reply bytes into a positive or negative UDS response, or into
 * a Failure. It is given the request service id and the bytes the reply must echo back, and the
 * parse helper packs the reply into a DiagnosticPayload.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UdsCodecTest {
    private fun parse(request: Int, vararg bytes: Int, echo: List<Int> = emptyList()) =
        UdsCodec.parse(DiagnosticPayload(bytes.toList()), request, echo)

    @Test
    fun decodesPositiveAndNegativeReplies() {
        // A positive reply carries the request id plus 0x40 (0x22 gives 0x62), then the echoed
        // identifier F1 90, then data.
        assertEquals(ParseResult.Success(UdsResponse.Positive(0x62, listOf(0xF1, 0x90, 0x41))),
            parse(0x22, 0x62, 0xF1, 0x90, 0x41, echo = listOf(0xF1, 0x90)))
        val negative = (parse(0x22, 0x7F, 0x22, 0x31) as ParseResult.Success).value as UdsResponse.Negative
        assertEquals("Solicitud fuera de rango", negative.description)
        assertFalse(negative.isPending)
        // Code 0x78 marks a pending reply, and an unlisted code such as 0x05 gets a hex
        // description.
        val pending = (parse(0x31, 0x7F, 0x31, 0x78) as ParseResult.Success).value as UdsResponse.Negative
        assertTrue(pending.isPending)
        assertEquals("Respuesta negativa 0x05", UdsResponse.Negative(0x22, 0x05).description)
    }

    @Test
    fun rejectsMismatchedOrTruncatedReplies() {
        // Each of these fails: a negative reply naming another service, a negative reply with no
        // code, a positive id for another service, a wrong echo, and an echo value above one byte.
        assertTrue(parse(0x22, 0x7F, 0x10, 0x11) is ParseResult.Failure)
        assertTrue(parse(0x22, 0x7F, 0x22) is ParseResult.Failure)
        assertTrue(parse(0x22, 0x50, 0x03) is ParseResult.Failure)
        assertTrue(parse(0x22, 0x62, 0xF1, 0x91, echo = listOf(0xF1, 0x90)) is ParseResult.Failure)
        assertTrue(parse(0xC0, 0x62) is ParseResult.Failure)
        assertTrue(parse(0x22, 0x62, echo = listOf(0x100)) is ParseResult.Failure)
    }

    @Test
    fun sessionControlNeedsTimingBytes() {
        // A session control reply must carry four timing bytes after the echoed session type.
        assertTrue(parse(0x10, 0x50, 0x03, 0x00, 0x32, 0x01, 0xF4, echo = listOf(0x03)) is ParseResult.Success)
        assertEquals(ParseResult.Failure("Faltan temporizadores de sesión UDS"), parse(0x10, 0x50, 0x03, echo = listOf(0x03)))
    }
}
