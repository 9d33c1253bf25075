package com.ixnolix.core.identity

/**
 * The index gives the character's position, and alternativeCandidates lists the characters it may
 * stand for.
 */
data class AmbiguousCharacter(
    val index: Int,
    val character: Char,
    val alternativeCandidates: List<Char>,
    val reason: String
)
