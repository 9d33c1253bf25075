/*
 * Lists the phases of the Bluetooth SPP connection, each carrying a Spanish label string.
 */
package com.ixnolix.app.transport

enum class SppStatus(val label: String) {
    DISCONNECTED("Desconectado"),
    CONNECTING("Conectando socket Bluetooth…"),
    INITIALIZING_ADAPTER("Negociando firmware ELM327…"),
    SEARCHING_PROTOCOL("Detectando protocolo con la ECU…"),
    CONNECTED("Conectado"),
    ERROR("Error de comunicación")
}
