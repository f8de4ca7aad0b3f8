/*
 * Runs a chess connection over TCP on the local network and makes the game findable with NSD.
 * host() binds the listener, announces this device and waits for one opponent. connect() parses a
 * typed or discovered address and dials it. Both hand a socket maker to open(), whose coroutine
 * runs a writer draining the outbox and a reader feeding decoded lines into incoming until either
 * side ends. NSD registration, discovery and the resolve queue live in the companion, shared by
 * every instance under a lock on the companion, and the stored port serves both listener and
 * announcement.
 */
package com.example.chessapp.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import com.example.chessapp.security.DeviceKeys
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * id holds host:port as built by the resolver, with IPv6 hosts in brackets so connect() can split
 * it again.
 */
data class LanPeer(val name: String, val id: String)

/** TCP on the local network, one JSON line per message; the game is announced over NSD (mDNS). */
class LanTransport(context: Context) : ConnectionTransport {
    private val ctx = context.applicationContext
    override val type = TransportType.LAN
    private val _state = MutableStateFlow(ConnectionState.DISCONNECTED)
    override val state: StateFlow<ConnectionState> = _state
    private val _incoming = messageFlow()
    override val incoming: SharedFlow<GameMessage> = _incoming
    /**
     * SupervisorJob keeps one failed connection coroutine from cancelling the scope for later
     * ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    @Volatile private var server: ServerSocket? = null
    @Volatile private var socket: Socket? = null
    /**
     * Replaced by open() for each connection; volatile because send() may run on any thread.
     */
    @Volatile private var outbox = Channel<String>(Channel.UNLIMITED)

    override fun host() {
        closeConnection()
        _state.value = ConnectionState.CONNECTING
        // Bound here rather than in the coroutine, so a busy port fails at once and a joiner can't come too early.
        val listener = try {
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port(ctx))) }
        } catch (e: Exception) {
            // State is CONNECTING here, so end() turns it into FAILED with HOST_FAILED.
            return _state.end(TAG, DisconnectReason.HOST_FAILED, e)
        }
        server = listener
        NetworkLog.log(TAG, "Hosting on port ${listener.localPort}")
        startPresence()
        // One opponent: the listener closes once it has come.
        open { listener.use { it.accept() } }
    }

    override fun connect(address: String) {
        closeConnection()
        _state.value = ConnectionState.CONNECTING
        val a = address.trim()
        val (host, port) = when {
            a.startsWith("[") -> a.substring(1).substringBefore(']') to a.substringAfter("]:", "").toIntOrNull()
            a.count { it == ':' } > 1 -> a to null // bare IPv6 address
            else -> a.substringBefore(':') to a.substringAfter(':', "").toIntOrNull()
        }
        NetworkLog.log(TAG, "Connecting to $a")
        // Connecting blocks for up to CONNECT_TIMEOUT_MS, 10 seconds, inside the IO coroutine.
        open { Socket().apply { connect(InetSocketAddress(host, port ?: port(ctx)), CONNECT_TIMEOUT_MS) } }
    }

    private fun open(makeSocket: () -> Socket) {
        // A new channel per connection, so the channel closed when the last connection ended
        // doesn't refuse new sends.
        val out = Channel<String>(Channel.UNLIMITED).also { outbox = it }
        job = scope.launch {
            // A cancelled job was closed on purpose: its errors are not failures.
            val s = try {
                makeSocket()
            } catch (e: Exception) {
                // For host() this also reports a failed accept as CONNECT_FAILED.
                if (isActive) _state.end(TAG, DisconnectReason.CONNECT_FAILED, e)
                return@launch
            }
            socket = s
            // Closed while connecting: the socket is ours to close.
            if (!isActive) return@launch s.close()
            _state.connected(TAG)
            // The writer is a child coroutine, so it runs beside the blocking reader below.
            launch {
                try {
                    val writer = s.getOutputStream().bufferedWriter()
                    for (line in out) {
                        writer.write(line + "\n")
                        writer.flush()
                        // Counts the line's UTF-8 bytes plus the newline: "abc" counts 4.
                        NetworkMetrics.sent(line.toByteArray().size + 1)
                    }
                } catch (e: Exception) {
                }
                // The outbox is closed by shutdown or the reader's end, so what was queued went out first.
                s.close() // on a write error the reader then reports the loss
            }
            try {
                val reader = s.getInputStream().bufferedReader()
                // readLine() gives null at end of stream, which breaks the loop as the peer's
                // orderly close; each line is counted and decoded by deliver().
                while (true) _incoming.deliver(TAG, reader.readLine() ?: break)
                if (isActive) _state.end(TAG, DisconnectReason.PEER_CLOSED)
            } catch (e: Exception) {
                if (isActive) _state.end(TAG, DisconnectReason.CONNECTION_LOST, e)
            } finally {
                // Closing the outbox ends the writer's loop once it has sent what is queued.
                out.close()
                s.close()
            }
        }
    }

    override fun send(message: GameMessage) {
        // trySend on an unlimited channel never suspends; once the channel is closed the message
        // is dropped without an exception.
        outbox.trySend(message.encode())
    }

    override fun shutdown() {
        // close() sets DISCONNECTED without a reason, so lastReason keeps its previous value.
        _state.close()
        // The writer still sends what is queued (a Leave) and then closes the socket.
        outbox.close()
        runCatching { server?.close() }
        stopDiscovery()
        synchronized(Companion) {
            val l = registration ?: return@synchronized
            registration = null
            // registration is cleared first, so a later startPresence() can register anew.
            attempt(TAG) { nsd()?.unregisterService(l) }
        }
        NetworkLog.log(TAG, "Shut down")
    }

    private fun closeConnection() {
        // Cancel before closing, so the reader sees its own end as intended.
        job?.cancel()
        job = null
        // Closing the server aborts a pending accept(), and closing the socket unblocks a read or
        // connect in progress.
        runCatching { server?.close() }
        runCatching { socket?.close() }
        server = null
        socket = null
    }

    /** Announces this device, so friends see it online and joiners find the game. */
    fun startPresence(): Unit = synchronized(Companion) {
        // Already announced by this or another instance: nothing to do.
        if (registration != null) return
        val nsd = nsd() ?: return
        val fp = DeviceKeys.publicKeyFingerprint(ctx) ?: return NetworkLog.log(TAG, "No key fingerprint")
        val info = NsdServiceInfo().apply {
            // The name ends with the 20-hex-digit key fingerprint, which discovering devices read
            // back to skip themselves; the model is cut to 40 characters.
            serviceName = "${Build.MODEL.take(40)}-$fp"
            serviceType = SERVICE_TYPE
            port = port(ctx)
        }
        val listener = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(info: NsdServiceInfo) = NetworkLog.log(TAG, "Registered ${info.serviceName}")
            override fun onRegistrationFailed(info: NsdServiceInfo, code: Int) {
                NetworkLog.log(TAG, "Registration failed: $code")
                // Clears only if this listener is still current, so a later registration is kept.
                synchronized(Companion) { if (registration === this) registration = null }
            }
            override fun onServiceUnregistered(info: NsdServiceInfo) {}
            override fun onUnregistrationFailed(info: NsdServiceInfo, code: Int) {}
        }
        registration = listener
        // attempt() gives null only when registerService throws; the listener stored just before
        // is then dropped.
        attempt(TAG) { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, listener) } ?: run { registration = null }
    }

    /** Replaces any discovery running in the process; [onUpdate] gets the whole list each time. */
    fun discoverPeers(onUpdate: (List<LanPeer>) -> Unit): Unit = synchronized(Companion) {
        // Stopping first clears the old listener, peers and queue.
        stopDiscovery()
        val nsd = nsd() ?: return onUpdate(emptyList())
        val own = DeviceKeys.publicKeyFingerprint(ctx)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(info: NsdServiceInfo): Unit = synchronized(Companion) {
                // Ignores callbacks from a replaced listener and this device's own announcement,
                // matched by fingerprint when one is known.
                if (discovery !== this || own != null && fingerprintFromServiceName(info.serviceName) == own) return
                toResolve.addLast(info)
                resolveNext(nsd)
            }
            override fun onServiceLost(info: NsdServiceInfo): Unit = synchronized(Companion) {
                // onUpdate runs only when a listed peer was really removed.
                if (discovery === this && peers.remove(info.serviceName) != null) onUpdate(peers.values.toList())
            }
            override fun onStartDiscoveryFailed(type: String, code: Int) = NetworkLog.log(TAG, "Discovery failed: $code")
            override fun onStopDiscoveryFailed(type: String, code: Int) {}
            override fun onDiscoveryStarted(type: String) {}
            override fun onDiscoveryStopped(type: String) {}
        }
        discovery = listener
        update = onUpdate
        // A start that throws, such as on missing permissions, reports an empty list.
        attempt(TAG) { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener) } ?: onUpdate(emptyList())
    }

    // Before Android 14 NSD resolves one service at a time, so they queue.
    @Suppress("DEPRECATION")
    private fun resolveNext(nsd: NsdManager) {
        // resolving marks a resolve in flight; the next queued service starts from done().
        if (resolving) return
        val info = toResolve.removeFirstOrNull() ?: return
        resolving = true
        val listener = object : NsdManager.ResolveListener {
            override fun onServiceResolved(info: NsdServiceInfo) = done {
                val host = info.host ?: return@done
                // IPv6 hosts get brackets, so "[fe80::1]:47613" parses back in connect().
                val h = if (host is Inet6Address) "[${host.hostAddress}]" else host.hostAddress
                peers[info.serviceName] = LanPeer(info.serviceName, "$h:${info.port}")
                update?.invoke(peers.values.toList())
            }
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) = done { NetworkLog.log(TAG, "Resolve failed: $code") }
            fun done(block: () -> Unit): Unit = synchronized(Companion) {
                // After stopDiscovery() the queue is empty and resolving already reset, so a late
                // callback does nothing.
                if (discovery == null) return
                resolving = false
                block()
                resolveNext(nsd)
            }
        }
        // If resolveService throws, the flag is cleared; the rest of the queue waits for the next
        // found service.
        attempt(TAG) { nsd.resolveService(info, listener) } ?: run { resolving = false }
    }

    fun stopDiscovery(): Unit = synchronized(Companion) {
        val l = discovery ?: return
        discovery = null
        update = null
        peers.clear()
        toResolve.clear()
        resolving = false
        attempt(TAG) { nsd()?.stopServiceDiscovery(l) }
    }

    /**
     * Takes the last run of 20 uppercase hex digits, so hex in the model part before it doesn't
     * count.
     */
    fun fingerprintFromServiceName(name: String): String? = FINGERPRINT.findAll(name).lastOrNull()?.value

    /** This device's LAN address with the game port, for a joiner to type. */
    fun getHostAddressForManualEntry(): String? {
        val address = runCatching {
            NetworkInterface.getNetworkInterfaces().toList().filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }.filterIsInstance<Inet4Address>()
                // Wi-Fi and hotspot addresses are private; a mobile-data one is of no use nearby.
                .sortedBy { !it.isSiteLocalAddress }.firstOrNull()
        }.getOrNull() ?: return null
        return "${address.hostAddress}:${port(ctx)}"
    }

    private fun nsd(): NsdManager? = ctx.getSystemService(NsdManager::class.java)
        ?: null.also { NetworkLog.log(TAG, "No network service discovery") }

    companion object {
        private const val TAG = "LAN"
        private const val SERVICE_TYPE = "_chessapp._tcp"
        private const val DEFAULT_PORT = 47_613
        private const val CONNECT_TIMEOUT_MS = 10_000
        /**
         * Matches the 10-byte fingerprint that DeviceKeys.fingerprintOf writes as 20 uppercase hex
         * digits.
         */
        private val FINGERPRINT = Regex("[0-9A-F]{20}")

        // Presence and discovery belong to the process: any instance's shutdown() ends them.
        private var registration: NsdManager.RegistrationListener? = null
        /**
         * Like registration above, these fields are only touched under synchronized(Companion).
         */
        private var discovery: NsdManager.DiscoveryListener? = null
        private var update: ((List<LanPeer>) -> Unit)? = null
        private val peers = LinkedHashMap<String, LanPeer>()
        private val toResolve = ArrayDeque<NsdServiceInfo>()
        private var resolving = false

        /**
         * Both the listener and the NSD announcement use this port: 47613 unless "lan_port" is
         * stored.
         */
        fun port(context: Context): Int =
            context.getSharedPreferences("network", Context.MODE_PRIVATE).getInt("lan_port", DEFAULT_PORT)
    }
}
