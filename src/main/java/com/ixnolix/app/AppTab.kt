/*
 * Fixed set of four app tabs, each pairing a title string with an icon string.
 */
package com.ixnolix.app

enum class AppTab(val title: String, val icon: String) {
    PANEL("Panel", "panel"),
    DIAGNOSTIC("Diagnóstico", "diagnostic"),
    TESTS("Actuadores", "test"),
    HISTORY("Historial", "history")
}
