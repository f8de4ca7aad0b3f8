/*
 * Carries game messages between two devices over Bluetooth LE, as host (host) or joiner (connect),
 * exposing connection state and incoming messages as flows. Both roles share one characteristic:
 * the joiner sends by writing it, the host by notifying on it. send cuts each message plus a
 * newline into chunks in outbox; pump issues one chunk at a time and the sent callback frees the
 * next. received joins incoming bytes into lines in inbox. Advertising and scanning are shared by
 * the process, kept in the companion under its lock.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import com.example.chessapp.security.DeviceKeys
import java.io.ByteArrayOutputStream
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

data class NearbyPlayer(val name: String, val address: String, val fingerprint: String?)

/**
 * Bluetooth LE: the host runs a GATT server with one characteristic that the joiner writes to
 * and the host notifies on. Messages are the JSON lines of [GameMessage], cut to the MTU.
 */
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION") // the pre-Android 13 GATT calls, which still work on every version
class BleTransport(context: Context) : ConnectionTransport {
    private val ctx = context.applicationContext
    override val type = TransportType.BLUETOOTH
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val state: StateFlow<ConnectionState> = _state
    private val _incoming = messageFlow()
    override val incoming: SharedFlow<GameMessage> = _incoming
    /**
     * Only one of server and gatt is set in a session: server while hosting, gatt while joining,
     * and pump chooses notify or write by which one exists.
     */
    @Volatile internal var server: BluetoothGattServer? = null
    @Volatile private var gatt: BluetoothGatt? = null
    @Volatile private var peer: BluetoothDevice? = null
    @Volatile private var characteristic: BluetoothGattCharacteristic? = null
    /**
     * Updated to the negotiated MTU less 3, so an MTU of 517 gives 514 bytes per chunk.
     */
    @Volatile private var chunkSize = 20 // the default MTU of 23 less the ATT header
    /**
     * Holds the bytes of a line whose newline hasn't arrived yet, kept across chunks and guarded
     * by its own lock.
     */
    private val inbox = ByteArrayOutputStream()
    /**
     * Chunks waiting to go; busy is true while one is in flight, and both are guarded by the
     * outbox lock.
     */
    private val outbox = ArrayDeque<ByteArray>()
    private var busy = false

    /**
     * Drops any earlier link first; each failure ends the state with a reason and returns.
     */
    override fun host() {
        closeConnection()
        _state.value = ConnectionState.CONNECTING
        if (adapter() == null) return _state.end(TAG, DisconnectReason.NO_RADIO)
        val s = attempt(TAG) { manager()?.openGattServer(ctx, serverCallback) } ?: return _state.end(TAG, DisconnectReason.HOST_FAILED)
        // Write carries joiner-to-host data, notify carries host-to-joiner data, and the
        // descriptor is where the joiner turns notifications on.
        val c = BluetoothGattCharacteristic(CHAR_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE)
        c.addDescriptor(BluetoothGattDescriptor(CCCD_UUID,
            BluetoothGattDescriptor.PERMISSION_READ or BluetoothGattDescriptor.PERMISSION_WRITE))
        val service = BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(c)
        // Stored before addService, so callbacks arriving right after it find them.
        characteristic = c
        server = s
        if (attempt(TAG) { s.addService(service) } != true) return _state.end(TAG, DisconnectReason.HOST_FAILED)
        NetworkLog.log(TAG, "Hosting")
        // Advertising starts only after the service is added, so a joiner finding it meets a
        // working server.
        startPresence()
    }

    private val serverCallback = object : BluetoothGattServerCallback() {
        override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
            // After closeConnection server is null, so late callbacks of a closed server are
            // ignored.
            if (server == null) return
            // Only the first joiner becomes peer; others are not taken up, and only the peer's
            // disconnect ends the session.
            if (newState == BluetoothProfile.STATE_CONNECTED && peer == null) {
                peer = device
                NetworkLog.log(TAG, "Joiner ${device.address} connected")
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && device == peer) {
                peer = null
                _state.end(TAG, DisconnectReason.PEER_CLOSED)
            }
        }

        override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
            chunkSize = mtu - 3
        }

        // Connected only once the joiner listens, or our first message would be lost.
        override fun onDescriptorWriteRequest(device: BluetoothDevice, requestId: Int, descriptor: BluetoothGattDescriptor,
                                              preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            // The response goes to any writer, peer or not, so no device is left waiting.
            if (responseNeeded) attempt(TAG) { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            if (device == peer && value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                _state.connected(TAG)
                pump()
            }
        }

        override fun onCharacteristicWriteRequest(device: BluetoothDevice, requestId: Int, c: BluetoothGattCharacteristic,
                                                  preparedWrite: Boolean, responseNeeded: Boolean, offset: Int, value: ByteArray?) {
            if (responseNeeded) attempt(TAG) { server?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null) }
            // Writes from other devices are acknowledged but their bytes dropped.
            if (device == peer && value != null) received(value)
        }

        override fun onNotificationSent(device: BluetoothDevice, status: Int) = chunkSent()
    }

    /**
     * Joins the host at the given address; the client callback carries the setup on step by step.
     */
    override fun connect(address: String) {
        closeConnection()
        _state.value = ConnectionState.CONNECTING
        val adapter = adapter() ?: return _state.end(TAG, DisconnectReason.NO_RADIO)
        NetworkLog.log(TAG, "Connecting to $address")
        gatt = attempt(TAG) {
            adapter.getRemoteDevice(address.trim()).connectGatt(ctx, false, clientCallback, BluetoothDevice.TRANSPORT_LE)
        } ?: return _state.end(TAG, DisconnectReason.CONNECT_FAILED)
    }

    // Each step starts the next: MTU, services, notifications on, then connected.
    private val clientCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Callbacks of an earlier connection are ignored.
            if (g !== gatt) return
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                // false means the MTU request couldn't be issued, so discovery starts at once with
                // the current chunk size.
                if (!g.requestMtu(MTU)) g.discoverServices()
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                gatt = null
                attempt(TAG) { g.close() }
                val lost = _state.value == ConnectionState.CONNECTED
                // A drop after CONNECTED is a lost link; any earlier failure is a failed connect.
                _state.end(TAG, if (lost) DisconnectReason.CONNECTION_LOST else DisconnectReason.CONNECT_FAILED)
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            // A failed MTU change keeps the old chunk size, but setup continues.
            if (status == BluetoothGatt.GATT_SUCCESS) chunkSize = mtu - 3
            if (g === gatt) g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            val c = g.getService(SERVICE_UUID)?.getCharacteristic(CHAR_UUID)
            val d = c?.getDescriptor(CCCD_UUID)
            // Without the game's service the link is dropped, and the state callback then ends it
            // as CONNECT_FAILED because it never got to CONNECTED.
            if (g !== gatt || d == null) return NetworkLog.log(TAG, "No game on ${g.device.address}").also { g.disconnect() }
            characteristic = c
            // Enabling locally lets notifications reach the callback; writing the descriptor tells
            // the host, which then marks itself connected.
            g.setCharacteristicNotification(c, true)
            d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            g.writeDescriptor(d)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
            if (g !== gatt) return
            // A rejected descriptor write drops the link instead of connecting.
            if (status != BluetoothGatt.GATT_SUCCESS) return g.disconnect()
            _state.connected(TAG)
            pump()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) = chunkSent()

        // Android 13+ calls this one; older versions the one below.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) = received(value)

        // Older versions leave the value on the characteristic; a null value counts as empty.
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) = received(c.value ?: byteArrayOf())
    }

    // A message ends at '\n', a byte that never occurs inside a UTF-8 character.
    private fun received(bytes: ByteArray) {
        // Lines are gathered under the lock and delivered after it: chunks "ab" and "c\nd" deliver
        // "abc" and keep "d".
        val lines = mutableListOf<String>()
        synchronized(inbox) {
            for (b in bytes) {
                if (b == '\n'.code.toByte()) {
                    lines += inbox.toString(Charsets.UTF_8.name())
                    inbox.reset()
                } else {
                    inbox.write(b.toInt())
                }
            }
        }
        lines.forEach { _incoming.deliver(TAG, it) }
    }

    override fun send(message: GameMessage) {
        // A 45-byte message plus newline is 46 bytes, which at 20 per chunk goes as 20, 20 and 6.
        val bytes = (message.encode() + "\n").toByteArray()
        NetworkMetrics.sent(bytes.size)
        // Read once, so all chunks of one message use one size even if the MTU changes meanwhile.
        val size = chunkSize
        synchronized(outbox) {
            for (i in bytes.indices step size) outbox.addLast(bytes.copyOfRange(i, minOf(i + size, bytes.size)))
        }
        pump()
    }

    // One write or notification at a time: the next goes when the radio confirms the last.
    private fun pump() {
        val chunk = synchronized(outbox) {
            // Nothing goes while a chunk is in flight or before connecting; the connected paths
            // call pump to start the queue.
            if (busy || _state.value != ConnectionState.CONNECTED) return
            // busy is set with the removal under the lock, so two callers can't both take a chunk.
            outbox.removeFirstOrNull()?.also { busy = true } ?: return
        }
        val c = characteristic
        val written = c != null && attempt(TAG) {
            c.value = chunk
            val device = peer
            // The joiner writes through gatt; the host, with no gatt, notifies the peer; either
            // way the result says whether the request was accepted.
            gatt?.writeCharacteristic(c) ?: (device != null && server?.notifyCharacteristicChanged(device, c, false) == true)
        } == true
        // On failure the whole queue goes, instead of sending the rest of a message that lost a
        // chunk.
        if (!written) {
            NetworkLog.log(TAG, "Send failed, outgoing messages dropped")
            synchronized(outbox) {
                outbox.clear()
                busy = false
            }
        }
    }

    private fun chunkSent() {
        // Clearing busy before pump lets the next chunk out.
        synchronized(outbox) { busy = false }
        pump()
    }

    override fun shutdown() {
        _state.close()
        closeConnection()
        stopDiscovery()
        synchronized(Companion) {
            // Advertising is stopped only if it is running.
            val cb = advertising ?: return@synchronized
            advertising = null
            attempt(TAG) { adapter()?.bluetoothLeAdvertiser?.stopAdvertising(cb) }
        }
        NetworkLog.log(TAG, "Shut down")
    }

    // Fields are cleared first, so callbacks of the closed link find nothing of theirs.
    private fun closeConnection() {
        // The old objects are kept locally so the fields can be cleared before they are closed.
        val g = gatt
        val s = server
        gatt = null
        server = null
        peer = null
        characteristic = null
        g?.let { attempt(TAG) { it.disconnect(); it.close() } }
        s?.let { attempt(TAG) { it.close() } }
        // The next link starts with nothing queued or half-read.
        synchronized(outbox) {
            outbox.clear()
            busy = false
        }
        synchronized(inbox) { inbox.reset() }
    }

    /** Advertises the service with this device's key fingerprint, so friends see it online. */
    fun startPresence(): Unit = synchronized(Companion) {
        // A second call while advertising does nothing.
        if (advertising != null) return
        val advertiser = adapter()?.bluetoothLeAdvertiser ?: return NetworkLog.log(TAG, "No BLE advertiser")
        val fp = DeviceKeys.publicKeyFingerprint(ctx) ?: return NetworkLog.log(TAG, "No key fingerprint")
        val callback = object : AdvertiseCallback() {
            override fun onStartSuccess(settingsInEffect: AdvertiseSettings) = NetworkLog.log(TAG, "Advertising")
            override fun onStartFailure(errorCode: Int) {
                NetworkLog.log(TAG, "Advertising failed: $errorCode")
                // The slot is cleared only if it still holds this callback, so a newer
                // advertisement stays recorded.
                synchronized(Companion) { if (advertising === this) advertising = null }
            }
        }
        advertising = callback
        val settings = AdvertiseSettings.Builder().build() // connectable
        // A 128-bit UUID and its service data don't fit 31 bytes together: the data goes in the scan response.
        val data = AdvertiseData.Builder().addServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val response = AdvertiseData.Builder()
            .addServiceData(ParcelUuid(SERVICE_UUID), fp.chunked(2).map { it.toInt(16).toByte() }.toByteArray()).build()
        // A null result from attempt clears the slot, so a later call can try again.
        attempt(TAG) { advertiser.startAdvertising(settings, data, response, callback) } ?: run { advertising = null }
    }

    /** Replaces any scan running in the process; [onUpdate] gets the whole list each time. */
    fun discoverNearby(onUpdate: (List<NearbyPlayer>) -> Unit): Unit = synchronized(Companion) {
        // The companion's lock is reentrant, so stopDiscovery can take it again here.
        stopDiscovery()
        val scanner = adapter()?.bluetoothLeScanner ?: return onUpdate(emptyList()).also { NetworkLog.log(TAG, "No BLE scanner") }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult): Unit = synchronized(Companion) {
                // Results of a scan that has been replaced or stopped are dropped.
                if (scanning !== this) return
                // fp is null when the scan record carries no service data for the game.
                val fp = result.scanRecord?.getServiceData(ParcelUuid(SERVICE_UUID))?.joinToString("") { "%02X".format(it) }
                val address = result.device.address
                // The name falls back from the advertised name to the device's name, then the
                // address; a failing name lookup just moves on.
                val name = result.scanRecord?.deviceName ?: runCatching { result.device.name }.getOrNull() ?: address
                // Keyed by address, so a device seen again is updated in place and keeps its
                // first-seen position.
                found[address] = NearbyPlayer(name, address, fp)
                onUpdate(found.values.toList())
            }
            override fun onScanFailed(errorCode: Int) = NetworkLog.log(TAG, "Scan failed: $errorCode")
        }
        scanning = callback
        val filter = ScanFilter.Builder().setServiceUuid(ParcelUuid(SERVICE_UUID)).build()
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // A failed start reports an empty list.
        attempt(TAG) { scanner.startScan(listOf(filter), settings, callback) } ?: onUpdate(emptyList())
    }

    fun stopDiscovery(): Unit = synchronized(Companion) {
        val callback = scanning ?: return
        scanning = null
        // The next scan starts with an empty list.
        found.clear()
        attempt(TAG) { adapter()?.bluetoothLeScanner?.stopScan(callback) }
    }

    private fun manager() = ctx.getSystemService(BluetoothManager::class.java)

    /**
     * A switched-off adapter is treated like a missing one.
     */
    private fun adapter(): BluetoothAdapter? =
        manager()?.adapter?.takeIf { it.isEnabled } ?: null.also { NetworkLog.log(TAG, "Bluetooth is off or missing") }

    companion object {
        private const val TAG = "BLE"
        /**
         * The MTU requested by the joiner; the size used is whatever onMtuChanged reports.
         */
        private const val MTU = 517
        internal val SERVICE_UUID: UUID = UUID.fromString("7a1c0e52-3f1b-4c8e-9d26-5b0f4e8a91c3")
        internal val CHAR_UUID: UUID = UUID.fromString("7a1c0e53-3f1b-4c8e-9d26-5b0f4e8a91c3")
        /**
         * The standard descriptor for turning notifications on.
         */
        private val CCCD_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

        // Presence and discovery belong to the process: any instance's shutdown() ends them.
        private var advertising: AdvertiseCallback? = null
        private var scanning: ScanCallback? = null
        /**
         * Players seen by the current scan, by address.
         */
        private val found = LinkedHashMap<String, NearbyPlayer>()
    }
}
