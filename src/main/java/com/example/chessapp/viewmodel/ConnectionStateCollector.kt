package com.example.chessapp.viewmodel

import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.security.DeviceKeys
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector

/**
 * Mirrors each connection state into the UI state and sends the signed profile once per
 * connection.
 */
internal class ConnectionStateCollector<T>(
    private val model: GameViewModel,
    private val profileSent: Ref.BooleanRef,
    private val transport: ConnectionTransport
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        model._uiState.value = model._uiState.value.copy(connectionState = value)
        // Send our signed profile once per connection
        if (value == ConnectionState.CONNECTED && !profileSent.element) {
            // Set before sending, so a repeated CONNECTED emission cannot send the profile twice.
            profileSent.element = true
            val profile = ProfileStore.get()
            val context = model.appContext
            val pair = model.ephemeralKeys
            // Without ephemeral keys, this field is sent as an empty string rather than left out.
            val ephemeralPublicKey = (if (pair != null) DeviceKeys.encodePublic(pair) else null) ?: ""
            val snapshot = model.knownPeers
            val strProfilePayload = if (snapshot != null) {
                snapshot.profilePayload(profile.userId, profile.name, profile.elo, profile.avatarBase64, profile.backgroundBase64, ephemeralPublicKey)
            } else {
                null
            }
            val transport = this.transport
            val userId = profile.userId
            val name = profile.name
            val avatarBase64 = profile.avatarBase64
            val backgroundBase64 = profile.backgroundBase64
            val elo = profile.elo
            val devicePublicKey = if (context != null) DeviceKeys.publicKey(context) else null
            // With no context or peer snapshot, the message is still sent, with empty key and
            // signature fields.
            transport.send(
                GameMessage.ProfileMsg(
                    userId = userId,
                    name = name,
                    avatarBase64 = avatarBase64,
                    backgroundBase64 = backgroundBase64,
                    elo = elo,
                    devicePublicKey = devicePublicKey ?: "",
                    profileSignature = (if (context != null && strProfilePayload != null) DeviceKeys.sign(context, strProfilePayload) else null) ?: "",
                    ephemeralPublicKey = ephemeralPublicKey
                )
            )
            model._uiState.value = model._uiState.value.copy(handshake = HandshakeState.AUTHENTICATING)
        }
        val flow = model._uiState
        val current = model._uiState.value
        // Map the transport state to the handshake state shown in the UI
        val handshakeStateFromConnection = when (value) {
            ConnectionState.CONNECTED ->
                if (model.sessionAuth != null) HandshakeState.PLAYING
                else if (profileSent.element) HandshakeState.AUTHENTICATING else HandshakeState.TRANSPORT_CONNECTED
            else -> HandshakeState.DISCONNECTED
        }
        flow.value = current.copy(handshake = handshakeStateFromConnection)
        // Any state other than CONNECTED clears per-connection data, so the next CONNECTED sends
        // the profile again with a fresh ephemeral key.
        if (value != ConnectionState.CONNECTED) {
            profileSent.element = false
            model.sessionAuth = null
            model.ephemeralKeys = DeviceKeys.generateEphemeral()
        }
        // Only these end states stop the clock and end the session; other states just reset the
        // handshake.
        if (value == ConnectionState.DISCONNECTED || value == ConnectionState.FAILED) {
            model.clock?.stop()
            model.endNetworkSession()
        }
    }
}
