/*
 * Walks the Friends tab end to end. With nearby permissions granted, the empty list shows first.
 * Two friends are then stored, and one is made to appear over Wi-Fi through the NSD shadow.
 * Tapping her and picking Wi-Fi must connect to the local ServerSocket announced as her game,
 * leaving this player in network mode as Black.
 */
package com.example.chessapp.viewmodel

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FriendsJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int) = rule.activity.getString(id)

    @Test fun aFriendFoundOverWifiIsJoined() {
        shadowOf(rule.activity.application).grantPermissions(*AppPermissions.nearby)
        rule.onNodeWithText(str(R.string.nav_friends)).performClick()
        rule.onNodeWithText(str(R.string.friends_empty_title)).assertExists()
        rule.onNodeWithText(str(R.string.friends_empty_hint)).assertExists()

        // Ann's remembered key is freshly generated; its fingerprint in the service name is what
        // links the announced game to her.
        val key = DeviceKeys.encodePublic(DeviceKeys.generateEphemeral())
        KnownPeers(rule.activity).remember("ann", key)
        FriendsStore.upsert(FriendEntry("ann", "Ann", 1500, null))
        FriendsStore.upsert(FriendEntry("bob", "Bob", 1400, null))
        // Ann's game is announced on the network: the NSD shadow plays the discovery.
        val game = ServerSocket(0).apply { soTimeout = 10_000 }
        val found = NsdServiceInfo().apply { serviceName = "Phone-" + DeviceKeys.fingerprintOf(key); serviceType = "_chessapp._tcp" }
        val nsd = shadowOf(rule.activity.application.getSystemService(NsdManager::class.java))
        rule.runOnUiThread {
            nsd.getDiscoveryListeners("_chessapp._tcp")!!.single().onServiceFound(found)
            // The same found object is resolved, with the loopback host and the socket's port set
            // after discovery, so the resolve listener registered for it is found.
            found.host = InetAddress.getLoopbackAddress()
            found.port = game.localPort
            nsd.getResolveListeners(found)!!.single().onServiceResolved(found)
        }
        // One friend matches an online service and the other does not, so both section headings
        // show.
        rule.onNodeWithText(str(R.string.friends_online)).assertExists()
        rule.onNodeWithText(str(R.string.friends_offline)).assertExists()

        rule.onNodeWithText("Ann").performClick()
        rule.onNode(hasText(str(R.string.mesh_via_wifi)) and hasAnyAncestor(isDialog())).performClick()
        // Accepting and closing one connection is enough; the mode and colour are read right
        // after.
        game.use { it.accept().close() }
        val state = ViewModelProvider(rule.activity)[GameViewModel::class.java].uiState.value
        assertEquals(GameMode.VS_PLAYER_NETWORK to PieceColor.BLACK, state.mode to state.myColor)
    }
}
