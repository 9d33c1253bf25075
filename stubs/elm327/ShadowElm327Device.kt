// Robolectric glue for the ELM327 stand-in (Elm327Simulator): a shadow of BluetoothDevice that hands
// every RFCOMM socket the app opens to the simulated adapter at that address. An address with no
// adapter behind it refuses the connection, as a device out of range does. unplugAll() ends every
// link the app left open, so no serving thread outlives its test.
package com.ixnolix.stubs.elm327

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.io.PipedOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket

@Implements(BluetoothDevice::class)
class ShadowElm327Device : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    /**
     * The uuid is ignored, so every socket reaches the simulated adapter; on Android the UUID
     * selects the service record looked up on the remote device.
     */
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = openSocket()

    @Implementation
    protected fun createInsecureRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket = openSocket()

    /** The hidden channel-number variants, which the app reaches by reflection. */
    @Implementation
    protected fun createRfcommSocket(channel: Int): BluetoothSocket = openSocket()

    /**
     * The channel is ignored as well; on Android it names the RFCOMM channel the socket connects
     * to.
     */
    @Implementation
    protected fun createInsecureRfcommSocket(channel: Int): BluetoothSocket = openSocket()

    private fun openSocket(): BluetoothSocket {
        val socket = Shadow.newInstanceOf(BluetoothSocket::class.java)
        val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
        val adapter = adapters[device.address]
        if (adapter == null) {
            shadow.setConnectException(IOException("read failed, socket might closed or timeout, read ret: -1"))
            // ShadowBluetoothSocket throws that exception from connect() only once it is closed.
            socket.close()
        } else {
            connections += adapter.serveInBackground(shadow.outputStreamSink, shadow.inputStreamFeeder) to shadow.inputStreamFeeder
        }
        return socket
    }

    companion object {
        /** The adapters in range, by Bluetooth address. */
        val adapters = ConcurrentHashMap<String, Elm327Simulator>()

        /** Every link served so far: the serving thread and the pipe it answers into. */
        private val connections = CopyOnWriteArrayList<Pair<Thread, PipedOutputStream>>()

        /**
         * Pairs [simulator] as a user would: the Bluetooth permissions granted and the adapter bonded
         * to the phone under [name].
         */
        fun pair(application: Application, address: String, name: String, simulator: Elm327Simulator): BluetoothDevice {
            shadowOf(application).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
            )
            // The adapter's own device object, the one getRemoteDevice(address) hands the app.
            val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
            val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter())
            bluetooth.setEnabled(true)
            bluetooth.setBondedDevices(BluetoothAdapter.getDefaultAdapter().bondedDevices + device)
            adapters[address] = simulator
            return device
        }

        /**
         * Unplugs every adapter, as when it loses power: each link ends (the app reads end of
         * stream) and no address answers any more. Tests call it at their end, since the app can
         * leave a link open.
         */
        fun unplugAll() {
            for ((thread, feeder) in connections) {
                thread.interrupt()
                try { feeder.close() } catch (_: IOException) {}
            }
            connections.clear()
            adapters.clear()
        }
    }
}
