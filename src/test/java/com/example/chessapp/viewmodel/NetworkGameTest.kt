/*
 * Plays two GameViewModel instances against each other inside one Robolectric process, and
 * separately feeds crafted profile messages into one of them. In the LAN test the host listens on
 * a free port and the guest dials it on loopback. Because replies arrive on the main looper, every
 * step waits through until for the other side's state to change. The game runs through moves, a
 * turn check, chat, resignation, rematch, a draw and leaving, in that order, and each step depends
 * on the one before. The handshake test calls onMessage directly and reads the trust flags the
 * host sets.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import java.net.ServerSocket
import java.security.KeyPair
import java.security.Signature
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class NetworkGameTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Both view models share the one application context, so they see the same preferences,
     * profile and friends stores.
     */
    private val host = GameViewModel().apply { init(ctx) }
    private val guest = GameViewModel().apply { init(ctx) }

    // Messages come back on the main looper, which Robolectric runs only when asked.
    private fun until(what: String, done: () -> Boolean) {
        // Polls for up to ten seconds, draining the main looper between checks. On timeout, check
        // throws with the step's name.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun hostAndGuestPlayOverLan() {
        // Opening a socket on port 0 gets a free port from the system. The socket is closed again
        // at once, and only the number is kept for the game.
        val port = ServerSocket(0).use { it.localPort }
        // commit writes synchronously, so the value is stored before either transport is built.
        ctx.getSharedPreferences("network", Context.MODE_PRIVATE).edit().putInt("lan_port", port).commit()
        host.startVsPlayerNetwork(LanTransport(ctx), PieceColor.WHITE, TimeControl.RAPID_10_0, isHost = true)
        guest.startVsPlayerNetwork(LanTransport(ctx), PieceColor.BLACK, TimeControl.RAPID_10_0, isHost = false, address = "127.0.0.1:$port")
        until("handshake") { listOf(host, guest).all { it.uiState.value.handshake == HandshakeState.PLAYING } }
        // Both sides run with the same ProfileStore, so the guest sees the host's profile name
        // equal to its own.
        assertEquals(ProfileStore.get().name, guest.uiState.value.opponentProfile?.name)

        host.onSquareClicked(12); host.onSquareClicked(28)
        until("white's move") { guest.uiState.value.lastMove == Move(12, 28) }
        // Not black's turn: the host can't move again.
        host.onSquareClicked(11)
        // d2 holds a white pawn, but with Black to move the click selects nothing.
        assertNull(host.uiState.value.selectedSquare)
        guest.onSquareClicked(52); guest.onSquareClicked(36)
        until("black's move") { host.uiState.value.lastMove == Move(52, 36) }

        guest.sendChatMessage("hi")
        // The count rises on the host, which did not send the message, and the stored entry is
        // marked fromMe false.
        until("chat") { host.uiState.value.unreadChatCount == 1 }
        assertEquals(listOf(ChatMessage(fromMe = false, text = "hi")), host.uiState.value.chatMessages)

        guest.resign()
        until("resignation") { host.uiState.value.status == GameStatus.RESIGNATION }
        assertEquals(PieceColor.BLACK, host.uiState.value.resignedSide)
        host.offerRematch()
        until("rematch offer") { guest.uiState.value.rematchOfferFromOpponent }
        guest.acceptRematch()
        until("rematch") { host.uiState.value.status == GameStatus.ONGOING }
        // A rematch starts a fresh board, so no last move remains.
        assertNull(host.uiState.value.lastMove)

        host.offerDraw()
        until("draw offer") { guest.uiState.value.drawOfferFromOpponent }
        guest.respondToDrawOffer(true)
        until("draw") { host.uiState.value.status == GameStatus.DRAW_AGREEMENT }

        host.leaveNetworkGame()
        // Leaving must reach the guest as a notice that the opponent has gone.
        until("leaving") { guest.uiState.value.opponentLeft }
    }

    /**
     * Builds the payload from the same fields the message carries, signs it with the given private
     * key under SHA256withECDSA, and Base64-encodes the result. With signed false, the signature
     * field is left empty.
     */
    private fun profile(userId: String, keys: KeyPair, signed: Boolean = true): GameMessage.ProfileMsg {
        val payload = KnownPeers(ctx).profilePayload(userId, "Ann", 1500, null, null, "")
        val signature = Signature.getInstance("SHA256withECDSA").run {
            initSign(keys.private); update(payload.toByteArray()); Base64.getEncoder().encodeToString(sign())
        }
        return GameMessage.ProfileMsg(userId, "Ann", null, null, 1500, DeviceKeys.encodePublic(keys), if (signed) signature else "", "")
    }

    @Test fun handshakeTellsFirstMeetingImpostorAndUnsigned() {
        val keys = DeviceKeys.generateEphemeral()
        host.onMessage(profile("ann", keys))
        // First sight of ann: the host shows the key's fingerprint and stores ann as a friend.
        assertEquals(DeviceKeys.fingerprintOf(DeviceKeys.encodePublic(keys)), host.uiState.value.newPeerFingerprint)
        assertEquals(listOf("ann"), FriendsStore.list().map { it.userId })

        // The same user id arrives with another key, so it is flagged untrusted and no new-peer
        // fingerprint is offered.
        host.onMessage(profile("ann", DeviceKeys.generateEphemeral()))
        assertTrue(host.uiState.value.opponentUntrusted)
        assertNull(host.uiState.value.newPeerFingerprint)

        // bob sends no signature, so he is marked unverified rather than untrusted, and the
        // handshake still reaches PLAYING.
        host.onMessage(profile("bob", keys, signed = false))
        assertTrue(host.uiState.value.opponentUnverified)
        assertFalse(host.uiState.value.opponentUntrusted)
        assertEquals(HandshakeState.PLAYING, host.uiState.value.handshake)
    }
}
