/*
 * Reads a VIN from the Bluetooth device whose address is in selectedBtDeviceAddress and writes the
 * result into the shared Compose state holders passed in at construction. resolve suspends on
 * onReadBluetoothVin and clears the reading flag before it branches, so the flag is reset on both
 * outcomes.
 */
package com.ixnolix.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.ixnolix.core.TransportResult
import com.ixnolix.core.identity.CertaintyLevel
import com.ixnolix.core.identity.EvidenceOrigin
import com.ixnolix.core.identity.IdentityEvidence

internal class BluetoothVinRead(
    private val onReadBluetoothVin: suspend (String) -> TransportResult<String>,
    private val selectedBtDeviceAddress: MutableState<String>,
    private val isReadingBt: MutableState<Boolean>,
    private val vinInput: MutableState<String>,
    private val evidencesList: MutableState<List<IdentityEvidence>>,
    private val btMessage: MutableState<String>,
    private val selectedMethod: MutableIntState,
) {
        suspend fun resolve() {
            val btResult = onReadBluetoothVin(getSelectedBtDeviceAddress(selectedBtDeviceAddress))
            setIsReadingBt(isReadingBt, false)
            when (btResult) {
                is TransportResult.Success -> {
                    setVinInput(vinInput, btResult.value)
                    // Replaces the evidence list with one ECU-sourced VIN entry instead of
                    // appending to the evidence already there.
                    setEvidencesList(evidencesList, listOf(
                        IdentityEvidence(
                            fieldName = "vin",
                            observedValue = btResult.value,
                            origin = EvidenceOrigin.ELECTRONIC_ECU,
                            method = "OBD Mode 09 PID 02",
                            timestampMillis = System.currentTimeMillis(),
                            certainty = CertaintyLevel.READ_FROM_VEHICLE
                        )
                    ))
                    setBtMessage(btMessage, "VIN leído con éxito del vehículo: ${btResult.value}")
                    // Only a successful read passes 0 to setSelectedMethod. The failure branch
                    // leaves the VIN and the selected method unchanged and sets only the message.
                    setSelectedMethod(selectedMethod, 0)
                }
                is TransportResult.Failure -> {
                    setBtMessage(btMessage, "Error al leer VIN electrónico: ${btResult.detail}. Puedes ingresar el VIN manualmente.")
                }
            }
        }
}
