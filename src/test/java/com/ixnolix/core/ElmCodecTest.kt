/*
 * Tests ElmCodec.parse, which turns one ELM327 reply text into payloads and notices, and
 * ElmPromptFramer, which cuts a character stream into replies at the '>' prompt. ok and failure
 * cast the result to the expected branch, so the wrong branch fails with a ClassCastException. The
 * layouts cover header-less replies and 11-bit and 29-bit CAN replies with a single-frame byte.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ElmCodecTest {
    private fun ok(raw: String, layout: ElmLayout, command: String = "010C") =
        (ElmCodec.parse(raw, command, layout) as ParseResult.Success).value

    private fun failure(raw: String, layout: ElmLayout = ElmLayout.HEADERLESS_PAYLOAD) =
        (ElmCodec.parse(raw, "010C", layout) as ParseResult.Failure).reason

    @Test
    fun parsesFramedReplyDroppingEchoAndKeepingNotices() {
        // The echo "01 0c" matches command 010C despite case and spaces and is dropped;
        // SEARCHING... is kept as a notice and blank lines are skipped.
        val response = ok("01 0c\rSEARCHING...\r41 0C 1A F8\r\r>", ElmLayout.HEADERLESS_PAYLOAD)
        assertEquals(listOf(DiagnosticPayload(listOf(0x41, 0x0C, 0x1A, 0xF8))), response.payloads)
        assertEquals(listOf("SEARCHING..."), response.notices)
        assertEquals(listOf("OK"), ok("OK\r>", ElmLayout.HEADERLESS_PAYLOAD, "ATZ").notices)
    }

    @Test
    fun canLayoutsStripHeaderAndSingleFramePci() {
        // Header 7E8 and length byte 04 give four payload bytes, so the three 00 padding bytes are
        // dropped.
        val can11 = ok("7E8 04 41 0C 1A F8 00 00 00\r>", ElmLayout.CAN11_SINGLE_FRAME).payloads.single()
        assertEquals(DiagnosticPayload(listOf(0x41, 0x0C, 0x1A, 0xF8), "7E8"), can11)
        val can29 = ok("18DAF110 03 41 0D 32\r>", ElmLayout.CAN29_SINGLE_FRAME).payloads.single()
        assertEquals(DiagnosticPayload(listOf(0x41, 0x0D, 0x32), "18DAF110"), can29)
    }

    @Test
    fun rejectsIncompleteErroneousOrUnframedReplies() {
        assertEquals("NO DATA", failure("NO DATA\r>"))
        // Without a prompt the reply is incomplete.
        assertTrue(failure("41 0C 1A F8").contains("prompt"))
        // Two prompts in one text are refused as well.
        assertTrue(failure("41 0C>\r41 0C>").contains("prompt"))
        // The lone trailing digit 1 is half a byte.
        assertEquals("Respuesta hexadecimal truncada", failure("41 0C 1\r>"))
        assertTrue(failure("41 ZZ\r>").startsWith("Formato ELM no admitido"))
        assertEquals("Respuesta vacía", failure("\r\r>"))
        // 8E8 exceeds 7FF, the largest 11-bit identifier.
        assertEquals("Identificador CAN fuera de rango", failure("8E8 03 41 0D 32\r>", ElmLayout.CAN11_SINGLE_FRAME))
        // Byte 10 opens a multi-frame message, which this layout refuses.
        assertTrue(failure("7E8 10 14 49 02 01 31 44 34\r>", ElmLayout.CAN11_SINGLE_FRAME).startsWith("Solo se admiten"))
        // Length byte 05 claims five bytes, but only three follow.
        assertEquals("Longitud ISO-TP inconsistente", failure("7E8 05 41 0D 32\r>", ElmLayout.CAN11_SINGLE_FRAME))
    }

    @Test
    fun framerSplitsChunksAtPromptsAndKeepsRemainder() {
        val framer = ElmPromptFramer()
        // No prompt yet, so nothing is complete and the text is held.
        assertEquals(ParseResult.Success(emptyList<String>()), framer.feed("41 0C"))
        assertTrue(framer.hasIncompleteResponse)
        // The held text completes at '>'; the "41" after it stays buffered.
        assertEquals(ParseResult.Success(listOf("41 0C 1A F8\r>")), framer.feed(" 1A F8\r>41"))
        assertTrue(framer.hasIncompleteResponse)
        framer.reset()
        assertFalse(framer.hasIncompleteResponse)
    }

    @Test
    fun framerRejectsNonAsciiAndOversizedResponses() {
        val framer = ElmPromptFramer(maxCharacters = 4)
        // A non-ASCII character fails the feed and empties the buffer.
        assertTrue(framer.feed("41\u00e9") is ParseResult.Failure)
        assertFalse(framer.hasIncompleteResponse)
        // Five characters exceed maxCharacters = 4.
        assertTrue(framer.feed("41 0C") is ParseResult.Failure)
        // Succeeds because the buffer is empty after the failure and "OK>" fits in four
        // characters.
        assertEquals(ParseResult.Success(listOf("OK>")), framer.feed("OK>"))
    }
}
