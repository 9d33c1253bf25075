/*
 * Supplies the per-index content of a lazy list of Bluetooth devices as a composable function
 * object. Each call reads items[index] and checks bluetoothState to decide whether that device is
 * the connected one. That flag picks the border and glyph colour, the button colour and the button
 * label. Tapping the button hands the row's address to onConnect, so the caller owns the
 * connection work; while the externally supplied isBusy is true, every row's button is disabled.
 */
package com.ixnolix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixnolix.app.transport.BluetoothDeviceItem
import com.ixnolix.app.transport.BluetoothSppState
import com.ixnolix.app.transport.SppStatus

/** One row of the adapter picker list: device name, address and a connect button. */
class AdapterPickerItemContent(
  private val items: List<BluetoothDeviceItem>,
  private val bluetoothState: BluetoothSppState,
  private val onConnect: (String) -> Unit,
  private val isBusy: Boolean,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // The index comes from the lazy list, and an index outside items throws
    // IndexOutOfBoundsException, so the list's item count must match items.size.
    val item = items[index]
    // The row is "current" only while this very device is connected.
    val isCurrent = bluetoothState.connectedDevice?.address == item.address && bluetoothState.status == SppStatus.CONNECTED
    Row(
      modifier =
        Modifier
          .fillMaxWidth()
          .background(surfaceRaised, RoundedCornerShape(14.dp))
          .border(1.dp, if (isCurrent) green.copy(alpha = 0.6f) else line, RoundedCornerShape(14.dp))
          .padding(14.dp),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // weight(1f) gives the icon and text block all the width the button leaves, which keeps the
      // button at the trailing edge.
      Row(
        modifier = Modifier.weight(1f),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        AppGlyph(
          name = "bluetooth",
          tint = if (isCurrent) green else white,
          modifier = Modifier.size(20.dp),
        )
        Column(
          verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
          Text(item.name, color = white, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
          Text(item.address, color = muted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
      }
      // The button is disabled while busy or on the current row. With isBusy false and isCurrent
      // true, enabled is false, so a connected device cannot be reconnected from its own row.
      Button(
        onClick = { onConnect(item.address) },
        enabled = !isBusy && !isCurrent,
        shape = RoundedCornerShape(10.dp),
        colors =
          ButtonDefaults.buttonColors(
            containerColor = if (isCurrent) green.copy(alpha = 0.2f) else red,
          ),
      ) {
        Text(
          text = if (isCurrent) "Conectado" else "Conectar",
          fontSize = 12.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}
