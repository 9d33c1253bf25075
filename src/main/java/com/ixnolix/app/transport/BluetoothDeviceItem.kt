package com.ixnolix.app.transport

/**
 * Representa un dispositivo Bluetooth y si está emparejado (bonded) en el sistema operativo.
 */
data class BluetoothDeviceItem(
    val name: String,
    val address: String,
    val isBonded: Boolean = true
)
