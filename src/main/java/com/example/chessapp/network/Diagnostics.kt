/*
 * Collects what the network code reports about itself. NetworkLog keeps a bounded, timestamped
 * copy of each event next to logcat and publishes the last disconnect reason. NetworkMetrics
 * counts messages, bytes, connections and failures, and bumps a flow on each change so a screen
 * can reread its text. AppPermissions picks the runtime permissions nearby play needs on the
 * running Android version, and NetworkRequirements wraps that check in a status.
 */
package com.example.chessapp.network

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Each cause of an end carries its userText; NONE is the start value of NetworkLog.lastReason.
 */
enum class DisconnectReason(val userText: String) {
    NONE(""),
    NO_RADIO("Bluetooth or Wi-Fi is off or missing"),
    HOST_FAILED("The game could not be opened for others"),
    CONNECT_FAILED("The other device could not be reached"),
    PEER_CLOSED("The other player closed the connection"),
    CONNECTION_LOST("The connection was lost"),
}

/** Recent network events in memory, for the report on the permissions screen. */
object NetworkLog {
    /**
     * Once the deque holds 200 lines, each new line pushes out the oldest, so the report shows the
     * latest 200 events.
     */
    private const val MAX_LINES = 200
    private val lines = ArrayDeque<String>()
    private val time = SimpleDateFormat("HH:mm:ss", Locale.US)
    private val _lastReason = MutableStateFlow(DisconnectReason.NONE)
    val lastReason: StateFlow<DisconnectReason> = _lastReason

    fun log(tag: String, message: String) {
        Log.i("ChessNet", "$tag: $message")
        synchronized(lines) {
            // Formatting runs inside the lock, which also keeps the shared SimpleDateFormat from
            // being used by two threads at once.
            lines.addLast("${time.format(Date())} [$tag] $message")
            if (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    fun setReason(reason: DisconnectReason) {
        _lastReason.value = reason
    }

    fun asText(): String = synchronized(lines) { lines.joinToString("\n") }
}

object NetworkMetrics {
    private val names = arrayOf("messages sent", "messages received", "bytes sent", "bytes received", "connections", "failures")
    private val counts = LongArray(names.size)
    private val _updated = MutableStateFlow(0L)
    /** Bumped on every change, so screens know when to reread [asText]. */
    val updated: StateFlow<Long> = _updated

    /**
     * Each event adds one to its count, and traffic also adds its bytes: sent(10) adds 1 at index
     * 0 and 10 at index 2.
     */
    internal fun sent(bytes: Int) = bump(0, 2, bytes)
    internal fun received(bytes: Int) = bump(1, 3, bytes)
    internal fun connected() = bump(4)
    internal fun failed() = bump(5)

    /**
     * A negative bytesCounter, the default, leaves the byte counts alone; connected() and failed()
     * rely on that.
     */
    @Synchronized private fun bump(counter: Int, bytesCounter: Int = -1, bytes: Int = 0) {
        counts[counter]++
        if (bytesCounter >= 0) counts[bytesCounter] += bytes.toLong()
        _updated.value++
    }

    @Synchronized fun asText(): String = names.indices.joinToString("\n") { "${names[it]}: ${counts[it]}" }
}

object AppPermissions {
    /** What scanning, advertising and connecting need on this Android version. */
    val nearby: Array<String> = buildList {
        // Android 12 and later need the three Bluetooth permissions, older versions fine location;
        // Android 13 adds nearby Wi-Fi, so API 33 asks for four and API 30 for one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.BLUETOOTH_SCAN)
            add(Manifest.permission.BLUETOOTH_ADVERTISE)
            add(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.NEARBY_WIFI_DEVICES)
    }.toTypedArray()

    /**
     * True for an empty array, since all() holds when nothing is checked.
     */
    fun allGranted(context: Context, permissions: Array<String>): Boolean =
        permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

object NetworkRequirements {
    data class Status(val permissionsGranted: Boolean)

    fun check(context: Context) = Status(AppPermissions.allGranted(context, AppPermissions.nearby))
}
