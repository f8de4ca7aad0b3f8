package com.example.chessapp.network

import android.content.Context
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

enum class TransportType { BLUETOOTH, LAN }

enum class ConnectionState { CONNECTING, CONNECTED, DISCONNECTED, FAILED }

/** One wire format for both transports: a JSON object per line, its kind in "t". */
sealed class GameMessage(private val kind: String) {
    data class ProfileMsg(val userId: String, val name: String, val avatarBase64: String?, val backgroundBase64: String?, val elo: Int,
                          val devicePublicKey: String, val profileSignature: String, val ephemeralPublicKey: String) : GameMessage("profile")
    data class MoveMsg(val uci: String) : GameMessage("move")
    object DrawOffer : GameMessage("draw")
    data class DrawAnswer(val accepted: Boolean) : GameMessage("drawAnswer")
    object Resign : GameMessage("resign")
    data class ChatText(val text: String) : GameMessage("chat")
    data class ChatImage(val base64: String) : GameMessage("image")
    object RematchOffer : GameMessage("rematch")
    data class RematchAnswer(val accepted: Boolean) : GameMessage("rematchAnswer")
    object Leave : GameMessage("leave")

    // org.json escapes line breaks inside strings, so the text never holds a newline.
    fun encode(): String {
        val o = JSONObject().put("t", kind)
        when (this) {
            is ProfileMsg -> o.put("userId", userId).put("name", name).put("avatar", avatarBase64).put("background", backgroundBase64)
                .put("elo", elo).put("key", devicePublicKey).put("sig", profileSignature).put("eph", ephemeralPublicKey)
            is MoveMsg -> o.put("uci", uci)
            is DrawAnswer -> o.put("ok", accepted)
            is RematchAnswer -> o.put("ok", accepted)
            is ChatText -> o.put("text", text)
            is ChatImage -> o.put("data", base64)
            else -> o
        }
        return o.toString()
    }

    companion object {
        /** Null for anything that is not a message of this version. */
        fun decode(text: String): GameMessage? = try {
            val o = JSONObject(text)
            // put(key, null) leaves the key out, so a missing key means null.
            fun opt(key: String) = if (o.isNull(key)) null else o.getString(key)
            when (o.getString("t")) {
                "profile" -> ProfileMsg(o.getString("userId"), o.getString("name"), opt("avatar"), opt("background"), o.getInt("elo"),
                    o.getString("key"), o.getString("sig"), o.getString("eph"))
                "move" -> MoveMsg(o.getString("uci"))
                "draw" -> DrawOffer
                "drawAnswer" -> DrawAnswer(o.getBoolean("ok"))
                "resign" -> Resign
                "chat" -> ChatText(o.getString("text"))
                "image" -> ChatImage(o.getString("data"))
                "rematch" -> RematchOffer
                "rematchAnswer" -> RematchAnswer(o.getBoolean("ok"))
                "leave" -> Leave
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}

interface ConnectionTransport {
    val type: TransportType
    val state: StateFlow<ConnectionState>
    /** Messages are not replayed: collect before host() or connect(). */
    val incoming: SharedFlow<GameMessage>
    fun host()
    fun connect(address: String)
    fun send(message: GameMessage)
    fun shutdown()
}

object Transports {
    fun ble(context: Context) = BleTransport(context)
    fun lan(context: Context) = LanTransport(context)
}

// Unbounded, so radio threads never block or drop while the game is busy.
internal fun messageFlow() = MutableSharedFlow<GameMessage>(extraBufferCapacity = Channel.UNLIMITED)

internal fun MutableSharedFlow<GameMessage>.deliver(tag: String, line: String) {
    NetworkMetrics.received(line.toByteArray().size + 1)
    val message = GameMessage.decode(line)
    if (message == null) NetworkLog.log(tag, "Unreadable message dropped") else tryEmit(message)
}

internal fun MutableStateFlow<ConnectionState>.connected(tag: String) {
    value = ConnectionState.CONNECTED
    NetworkMetrics.connected()
    NetworkLog.log(tag, "Connected")
}

/** Ends a live connection: FAILED if it never connected. A closed one stays as it is. */
internal fun MutableStateFlow<ConnectionState>.end(tag: String, reason: DisconnectReason, error: Throwable? = null) {
    val failed = value == ConnectionState.CONNECTING
    if (!failed && value != ConnectionState.CONNECTED) return
    value = if (failed) ConnectionState.FAILED else ConnectionState.DISCONNECTED
    if (failed) NetworkMetrics.failed()
    NetworkLog.log(tag, "$value: ${reason.name}" + (error?.let { " ($it)" } ?: ""))
    NetworkLog.setReason(reason)
}

/** Our own close: no reason, no failure. */
internal fun MutableStateFlow<ConnectionState>.close() {
    if (value == ConnectionState.CONNECTING || value == ConnectionState.CONNECTED) value = ConnectionState.DISCONNECTED
}

/** Radio calls throw on missing permissions or a radio switched off: log and go on. */
internal inline fun <T> attempt(tag: String, block: () -> T): T? = try {
    block()
} catch (e: Exception) {
    NetworkLog.log(tag, e.toString())
    null
}
