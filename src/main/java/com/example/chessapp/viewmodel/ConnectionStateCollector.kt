/*
 * Copies each transport connection state into the view model's UI state and drives the handshake
 * steps that follow from it. On the first CONNECTED value of a connection, it sends a ProfileMsg
 * built from ProfileStore, the device keys and the current ephemeral key, then derives the
 * handshake stage. Any other state clears the per-connection flag and sessionAuth and generates a
 * new ephemeral key pair. DISCONNECTED or FAILED also stop the clock and end the network session.
 * The profileSent field is the only state carried between emissions.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.data.ProfileStore
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.security.DeviceKeys
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectionStateCollector(
    private val model: GameViewModel,
    private val transport: ConnectionTransport
) : FlowCollector<ConnectionState> {
    /**
     * Stops the profile from being resent on repeated CONNECTED emissions; any value other than
     * CONNECTED clears it.
     */
    private var profileSent = false

    override suspend fun emit(value: ConnectionState) {
        model._uiState.value = model._uiState.value.copy(connectionState = value)
        // Send our signed profile once per connection
        if (value == ConnectionState.CONNECTED && !profileSent) {
            profileSent = true
            val profile = ProfileStore.get()
            val context = model.appContext
            val pair = model.ephemeralKeys
            val ephemeralPublicKey = (if (pair != null) DeviceKeys.encodePublic(pair) else null) ?: ""
            val snapshot = model.knownPeers
            // The signature payload exists only when knownPeers is set, and no signature is
            // computed without it or without an app context.
            val profilePayload = if (snapshot != null) {
                snapshot.profilePayload(profile.userId, profile.name, profile.elo, profile.avatarBase64, profile.backgroundBase64, ephemeralPublicKey)
            } else {
                null
            }
            val devicePublicKey = if (context != null) DeviceKeys.publicKey(context) else null
            transport.send(
                GameMessage.ProfileMsg(
                    userId = profile.userId,
                    name = profile.name,
                    avatarBase64 = profile.avatarBase64,
                    backgroundBase64 = profile.backgroundBase64,
                    elo = profile.elo,
                    devicePublicKey = devicePublicKey ?: "",
                    profileSignature = (if (context != null && profilePayload != null) DeviceKeys.sign(context, profilePayload) else null) ?: "",
                    ephemeralPublicKey = ephemeralPublicKey
                )
            )
            model._uiState.value = model._uiState.value.copy(handshake = HandshakeState.AUTHENTICATING)
        }
        // Map the transport state to the handshake state shown in the UI
        val handshake = when (value) {
            // Example: CONNECTED after the profile was sent, with sessionAuth still null, gives
            // AUTHENTICATING; a later CONNECTED once sessionAuth is set gives PLAYING.
            ConnectionState.CONNECTED ->
                if (model.sessionAuth != null) HandshakeState.PLAYING
                else if (profileSent) HandshakeState.AUTHENTICATING else HandshakeState.TRANSPORT_CONNECTED
            else -> HandshakeState.DISCONNECTED
        }
        model._uiState.value = model._uiState.value.copy(handshake = handshake)
        if (value != ConnectionState.CONNECTED) {
            profileSent = false
            model.sessionAuth = null
            // A fresh ephemeral pair is ready before the next connection's profile is sent.
            model.ephemeralKeys = DeviceKeys.generateEphemeral()
        }
        if (value == ConnectionState.DISCONNECTED || value == ConnectionState.FAILED) {
            model.clock?.stop()
            model.endNetworkSession()
        }
    }
}
