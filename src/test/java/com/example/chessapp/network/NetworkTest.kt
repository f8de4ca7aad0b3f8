/*
 * Checks the GameMessage one-line encoding, then drives the LAN and BLE transports under
 * Robolectric, with shadows for NSD and Bluetooth. Each transport case subscribes to incoming
 * before anything is sent, waits on the state flow for CONNECTED, carries messages in both
 * directions and shuts every transport down at the end. NetworkLog's last reason is global state,
 * read by the LAN case after the peer closes.
 */
package com.example.chessapp.network

import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.test.core.app.ApplicationProvider
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@Suppress("DEPRECATION") // the shadows build the pre-Android 13 objects
@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    // Subscribes now, so a message that comes before the await is not missed.
    private fun CoroutineScope.next(t: ConnectionTransport) = async(start = CoroutineStart.UNDISPATCHED) { t.incoming.first() }

    @Test
    fun everyMessageKindSurvivesItsOneLineEncoding() {
        val all = listOf(
            GameMessage.ProfileMsg("u1", "Ann", null, "bg", 1500, "key", "sig", "eph"), GameMessage.MoveMsg("e7e8q"),
            GameMessage.DrawOffer, GameMessage.DrawAnswer(true), GameMessage.Resign, GameMessage.ChatText("two\nlines"),
            GameMessage.ChatImage("AAAA"), GameMessage.RematchOffer, GameMessage.RematchAnswer(false), GameMessage.Leave,
        )
        // No encoding may hold a newline, since messages are split at newlines; the chat text with
        // an embedded newline checks that it is escaped.
        assertTrue(all.none { '\n' in it.encode() })
        assertEquals(all, all.map { GameMessage.decode(it.encode()) })
        assertNull(GameMessage.decode("{\"t\":\"move\"}"))
    }

    @Test
    fun lanHostAndJoinerExchangeMessagesBothWays() = runBlocking {
        // Opening a ServerSocket on port 0 and closing it yields a free port, stored under
        // lan_port before either transport is made.
        val port = ServerSocket(0).use { it.localPort }
        ctx.getSharedPreferences("network", Context.MODE_PRIVATE).edit().putInt("lan_port", port).commit()
        val host = Transports.lan(ctx)
        val joiner = Transports.lan(ctx)
        val atHost = next(host)
        val atJoiner = next(joiner)
        host.host()
        joiner.connect("127.0.0.1:$port")
        withTimeout(10_000) {
            joiner.state.first { it == ConnectionState.CONNECTED }
            host.state.first { it == ConnectionState.CONNECTED }
            joiner.send(GameMessage.MoveMsg("e2e4"))
            host.send(GameMessage.ChatText("привет"))
            assertEquals(GameMessage.MoveMsg("e2e4"), atHost.await())
            assertEquals(GameMessage.ChatText("привет"), atJoiner.await())
            // Closing the joiner must move the host to DISCONNECTED and leave PEER_CLOSED as
            // NetworkLog's last reason, which is checked after the timeout block.
            joiner.shutdown()
            host.state.first { it == ConnectionState.DISCONNECTED }
        }
        assertEquals(DisconnectReason.PEER_CLOSED, NetworkLog.lastReason.value)
        host.shutdown()
    }

    @Test
    fun lanDiscoveryResolvesAServiceIntoAPeerCarryingItsFingerprint() {
        val lan = Transports.lan(ctx)
        var peers = emptyList<LanPeer>()
        lan.discoverPeers { peers = it }
        val nsd = shadowOf(ctx.getSystemService(NsdManager::class.java))
        // The service name ends in the 20-character fingerprint; the discovery listener is
        // registered under the type without its trailing dot.
        val found = NsdServiceInfo().apply { serviceName = "Pixel-0123456789ABCDEF0123"; serviceType = "_chessapp._tcp." }
        nsd.getDiscoveryListeners("_chessapp._tcp")!!.single().onServiceFound(found)
        val resolved = NsdServiceInfo().apply {
            serviceName = found.serviceName; serviceType = found.serviceType
            host = InetAddress.getByName("127.0.0.1"); port = 5000
        }
        nsd.getResolveListeners(found)!!.single().onServiceResolved(resolved)
        assertEquals(listOf(LanPeer(found.serviceName, "127.0.0.1:5000")), peers)
        assertEquals("0123456789ABCDEF0123", lan.fingerprintFromServiceName(peers.single().name))
        lan.shutdown()
    }

    @Test
    fun bleScanFindsPlayersAndGattCarriesMessages() = runBlocking {
        val adapter = ctx.getSystemService(BluetoothManager::class.java)!!.adapter
        adapter.enable()
        val hostDevice = adapter.getRemoteDevice("00:11:22:33:44:55")
        val joinerDevice = adapter.getRemoteDevice("00:11:22:33:44:66")
        // Low half first, then high, both little-endian: the UUID's 16 bytes in reverse order.
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN) // UUIDs go over the air little-endian
            .putLong(BleTransport.SERVICE_UUID.leastSignificantBits).putLong(BleTransport.SERVICE_UUID.mostSignificantBits).array()
        val fp = "0123456789ABCDEF0123".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        // Each advertising structure is a length byte that counts the type byte plus the data,
        // then the type, then the data; 16 UUID bytes give a length of 17.
        fun ad(type: Int, data: ByteArray) = byteArrayOf((data.size + 1).toByte(), type.toByte()) + data
        // One structure lists the service UUID; the other carries the UUID followed by the 10
        // fingerprint bytes, 26 bytes with length 27. discoverNearby must read the fingerprint
        // back from it.
        val record = ScanRecord.parseFromBytes(ad(0x07, uuid) + ad(0x21, uuid + fp))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(hostDevice, record, -50, 0))
        val ble = Transports.ble(ctx)
        var players = emptyList<NearbyPlayer>()
        ble.discoverNearby { players = it }
        assertEquals(hostDevice.address to "0123456789ABCDEF0123", players.single().let { it.address to it.fingerprint })

        // The shadows link no two devices: the test carries the bytes between host and joiner.
        val host = Transports.ble(ctx)
        host.host()
        val server = shadowOf(host.server!!)
        val service = host.server!!.getService(BleTransport.SERVICE_UUID)
        val c = service.getCharacteristic(BleTransport.CHAR_UUID)
        // The host counts as connected only after the joiner connects and writes the
        // notification-enable value to the characteristic's single descriptor.
        server.notifyConnection(joinerDevice)
        server.gattServerCallback.onDescriptorWriteRequest(joinerDevice, 1, c.descriptors.single(), false, true, 0,
            BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        assertEquals(ConnectionState.CONNECTED, host.state.value)

        val joiner = Transports.ble(ctx)
        joiner.connect(hostDevice.address)
        // connect() opened one GATT client on the host device; offering the service and reporting
        // the connection must make the joiner CONNECTED.
        val realGatt = shadowOf(hostDevice).bluetoothGatts.single()
        val gatt = shadowOf(realGatt)
        gatt.addDiscoverableService(service)
        gatt.notifyConnection(hostDevice.address)
        assertEquals(ConnectionState.CONNECTED, joiner.state.value)

        val atHost = next(host)
        joiner.send(GameMessage.MoveMsg("e2e4"))
        // The bytes the joiner wrote through its GATT client are handed to the host server's write
        // callback, as the radio link would carry them.
        server.notifyOnCharacteristicWriteRequest(joinerDevice, 2, c, false, true, 0, gatt.latestWrittenBytes)
        assertEquals(GameMessage.MoveMsg("e2e4"), withTimeout(5_000) { atHost.await() })

        // A notification in two pieces is joined at its newline.
        val atJoiner = next(joiner)
        val line = (GameMessage.Resign.encode() + "\n").toByteArray()
        // Split after byte 4, the line reaches the joiner in two notifications and must still
        // decode as a single Resign.
        gatt.gattCallback.onCharacteristicChanged(realGatt, c, line.copyOfRange(0, 4))
        gatt.gattCallback.onCharacteristicChanged(realGatt, c, line.copyOfRange(4, line.size))
        assertEquals(GameMessage.Resign, withTimeout(5_000) { atJoiner.await() })
        listOf(ble, host, joiner).forEach { it.shutdown() }
    }
}
