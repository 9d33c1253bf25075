/*
 * Tests IsoTpReassembler on both inputs it accepts: raw CAN frames with their ISO-TP control byte,
 * and the numbered lines ELM327 prints for a multi-frame reply. vinPayload is twenty bytes, three
 * of header and then the seventeen VIN characters as char codes. A First Frame therefore carries
 * six of them and each Consecutive Frame seven. feedCanFrame returns Success(null) while a message
 * is still open, the payload once it is complete, and Failure on any protocol error.
 */
package com.ixnolix.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class IsoTpReassemblerTest {
    // "1D4GP00R55B123456" spread over a First Frame and two Consecutive Frames.
    private val vinPayload = listOf(0x49, 0x02, 0x01) + "1D4GP00R55B123456".map { it.code }

    @Test
    fun reassemblesMultiFrameVinReply() {
        val reassembler = IsoTpReassembler()
        // 10 14 opens a First Frame of 0x014 = 20 bytes and carries the first six.
        assertEquals(ParseResult.Success(null), reassembler.feedCanFrame("7E8", listOf(0x10, 0x14) + vinPayload.take(6)))
        // Sequence 1 adds bytes 6 to 12, making 13 of 20.
        assertEquals(ParseResult.Success(null), reassembler.feedCanFrame("7E8", listOf(0x21) + vinPayload.subList(6, 13)))
        // Sequence 2 adds seven more, reaching 20 and completing the message.
        val done = reassembler.feedCanFrame("7E8", listOf(0x22) + vinPayload.subList(13, 20)) as ParseResult.Success
        assertEquals(DiagnosticPayload(vinPayload, "7E8"), done.value)
        assertEquals(ParseResult.Success("1D4GP00R55B123456"), ObdCodec.readVin(done.value!!))
    }

    @Test
    fun singleFramesAndBrokenSequences() {
        val reassembler = IsoTpReassembler()
        // Length byte 03 takes three bytes and ignores the trailing 00; with no header passed, the
        // payload's header is null.
        assertEquals(ParseResult.Success(DiagnosticPayload(listOf(0x41, 0x0D, 0x32), null)),
            reassembler.feedCanFrame(null, listOf(0x03, 0x41, 0x0D, 0x32, 0x00)))
        // A Consecutive Frame without a First Frame before it.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x21, 0x00)) is ParseResult.Failure)
        reassembler.feedCanFrame("7E8", listOf(0x10, 0x14) + vinPayload.take(6))
        // Sequence 2 arrives where 1 is expected.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x22) + vinPayload.subList(6, 13)) is ParseResult.Failure)
        // The broken message was discarded, so its next frame has no First Frame any more.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x21) + vinPayload.subList(6, 13)) is ParseResult.Failure)
        // A First Frame declaring only 7 bytes, which a Single Frame could carry.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x10, 0x07, 1, 2, 3, 4, 5, 6)) is ParseResult.Failure)
        // The declared 20 bytes exceed the limit of 16.
        assertTrue(IsoTpReassembler(maxPayloadBytes = 16).feedCanFrame("7E8", listOf(0x10, 0x14, 1, 2)) is ParseResult.Failure)
        // A Single Frame claiming five bytes but carrying one.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x05, 0x41)) is ParseResult.Failure)
        // A frame starting 30 is not accepted as data.
        assertTrue(reassembler.feedCanFrame("7E8", listOf(0x30, 0x00, 0x00)) is ParseResult.Failure)
        assertTrue(reassembler.feedCanFrame("7E8", emptyList()) is ParseResult.Failure)
    }

    @Test
    fun numberedElmLinesJoinUntilFirstGap() {
        val lines = listOf("014", "0: 49 02 01 31 44 34", "1: 47 50 30 30 52 35 35", "2: 42 31 32 33 34 35 36", "4: 00")
        val joined = IsoTpReassembler().feedElmNumberedLines(lines) as ParseResult.Success
        assertEquals(listOf(DiagnosticPayload(vinPayload)), joined.value)
        // The byte-count line cuts the last frame's padding.
        val padded = IsoTpReassembler().feedElmNumberedLines(listOf("008", "0: 43 03 01 33 01 71", "1: 04 20 00 00 00 00 00")) as ParseResult.Success
        assertEquals(listOf(0x43, 0x03, 0x01, 0x33, 0x01, 0x71, 0x04, 0x20), padded.value.single().bytes)
        // Unnumbered lines with no byte count are refused.
        assertTrue(IsoTpReassembler().feedElmNumberedLines(listOf("SEARCHING...", "41 0C 1A F8")) is ParseResult.Failure)
        assertTrue(IsoTpReassembler().feedElmNumberedLines(listOf("1: 47 50")) is ParseResult.Failure)
    }
}
