/*
 * Session lifecycle; while connected, SessionController moves between READY, SCANNING and TESTING.
 */
package com.ixnolix.core

enum class SessionPhase { DISCONNECTED, READY, SCANNING, TESTING }
