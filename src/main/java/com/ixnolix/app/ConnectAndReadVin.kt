/*
 * Connects over Bluetooth to an address, then reads the VIN from the adapter.
 */
package com.ixnolix.app

import com.ixnolix.core.TransportResult

internal suspend fun connectAndReadVin(
    model: IxnolixViewModel,
    address: String,
): TransportResult<String> {
    val connect = model.connectBluetooth(address)
    // A failed connect is returned as is, so the VIN read is skipped.
    if (connect is TransportResult.Failure) return connect
    return model.readVinFromAdapter()
}
