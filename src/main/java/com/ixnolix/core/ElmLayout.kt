/*
 * Chooses ElmCodec's header length: zero, three or eight hex digits.
 */
package com.ixnolix.core

enum class ElmLayout { HEADERLESS_PAYLOAD, CAN11_SINGLE_FRAME, CAN29_SINGLE_FRAME }
