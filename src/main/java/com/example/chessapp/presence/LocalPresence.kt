/*
 * Tracks nearby instances of the app found over Bluetooth LE and LAN, keyed by key fingerprint,
 * and publishes them as a map in a StateFlow. start announces presence on both transports and runs
 * discovery once, then a coroutine restarts discovery every 8 seconds and drops entries not seen
 * within 25 seconds. Discovery results become DiscoveredPeer entries unless they lack a
 * fingerprint or match this device. stop cancels the loop, shuts both transports down and empties
 * the map.
 */
package com.example.chessapp.presence

import android.content.Context
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanPeer
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.NearbyPlayer
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.TransportType
import com.example.chessapp.network.Transports
import com.example.chessapp.security.DeviceKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Локальное присутствие «рядом по радио»: находит узлы этого приложения
 * вокруг по Bluetooth Low Energy и Wi-Fi LAN.
 *
 * Экраны подписываются на [peers]; ключ карты — fingerprint узла.
 */
class LocalPresence(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Each change assigns a new map instead of mutating the old one, so collectors of peers are
     * notified.
     */
    private val _peers = MutableStateFlow<Map<String, DiscoveredPeer>>(emptyMap())
    val peers: StateFlow<Map<String, DiscoveredPeer>> = _peers

    private var job: Job? = null

    fun start() {
        // A non-null job marks discovery as running, so repeated start calls do nothing until stop
        // clears it.
        if (job != null) return
        val ble = Transports.ble(context)
        val lan = Transports.lan(context)
        // Анонсируемся, чтобы нас нашли другие узлы
        ble.startPresence()
        lan.startPresence()
        restartDiscovery(ble, lan)
        job = scope.launch {
            while (true) {
                delay(REFRESH_INTERVAL_MS)
                // Refresh failures are swallowed so one bad round does not end the loop; the first
                // call in start is not guarded this way.
                runCatching { restartDiscovery(ble, lan) }
                clearExpired()
            }
        }
        NetworkLog.log("PRESENCE", "Поиск друзей рядом запущен")
    }

    fun stop() {
        job?.cancel()
        job = null
        runCatching { Transports.ble(context).shutdown() }
        runCatching { Transports.lan(context).shutdown() }
        _peers.value = emptyMap()
        NetworkLog.log("PRESENCE", "Поиск друзей рядом остановлен")
    }

    private fun restartDiscovery(ble: BleTransport, lan: LanTransport) {
        // Each round stops the previous scans before starting new ones.
        ble.stopDiscovery()
        lan.stopDiscovery()
        ble.discoverNearby { list -> list.forEach { reportBle(it) } }
        lan.discoverPeers { list -> list.forEach { reportLan(lan, it) } }
    }

    private fun reportBle(p: NearbyPlayer) {
        val fpr = p.fingerprint ?: return
        report(DiscoveredPeer(fpr, p.name, TransportType.BLUETOOTH, p.address, System.currentTimeMillis()))
    }

    private fun reportLan(lan: LanTransport, p: LanPeer) {
        // A LAN peer's fingerprint comes only from its service name; names that yield none are
        // ignored.
        val fpr = lan.fingerprintFromServiceName(p.name) ?: return
        report(DiscoveredPeer(fpr, p.name, TransportType.LAN, p.id, System.currentTimeMillis()))
    }

    private fun report(peer: DiscoveredPeer) {
        // Себя не учитываем
        if (peer.fingerprint == DeviceKeys.publicKeyFingerprint(context)) return
        // A newer report for the same fingerprint replaces the old entry, refreshing lastSeenAt
        // and possibly switching transport and address.
        _peers.value = _peers.value + (peer.fingerprint to peer)
    }

    /** Считается онлайн, если анонс от узла пришёл недавно. */
    fun isOnline(fingerprint: String): Boolean {
        val p = _peers.value[fingerprint] ?: return false
        // Example: seen at 10 000 ms and queried at 35 000 gives 25 000, still online; at 35 001
        // it is offline.
        return System.currentTimeMillis() - p.lastSeenAt <= ONLINE_TTL_MS
    }

    /** Транспорт, которым виден узел. */
    fun transportOf(fingerprint: String): TransportType? = _peers.value[fingerprint]?.transport

    fun addressOf(fingerprint: String): String? = _peers.value[fingerprint]?.address

    private fun clearExpired() {
        val now = System.currentTimeMillis()
        // Uses the same cutoff as isOnline, so each entry removed here already reads as offline.
        _peers.value = _peers.value.filterValues { now - it.lastSeenAt <= ONLINE_TTL_MS }
    }

    private companion object {
        /**
         * With a sweep every 8 s, a peer that stops appearing is dropped by the first sweep after
         * 25 s, within about 33 s.
         */
        const val ONLINE_TTL_MS = 25_000L
        const val REFRESH_INTERVAL_MS = 8_000L
    }
}
