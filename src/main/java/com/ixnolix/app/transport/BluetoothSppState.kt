package com.ixnolix.app.transport

/**
 * Estado global de la comunicación Bluetooth SPP de la aplicación.
 */
data class BluetoothSppState(
    val status: SppStatus = SppStatus.DISCONNECTED,
    val connectedDevice: BluetoothDeviceItem? = null,
    val detectedProtocol: String? = null,
    val elmVersion: String? = null,
    val batteryVoltage: Double? = null,
    val activeDriver: String? = null,
    val connectionStep: String? = null,
    val diagnosticLog: List<String> = emptyList(),
    val lastError: String? = null
)
