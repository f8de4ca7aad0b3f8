/*
 * Shows the user's friends list with each friend's online state and lets them start a game with a
 * friend who is online. Friend entries come from FriendsStore. Each friend's userId is turned into
 * a key fingerprint through KnownPeers and DeviceKeys, and that fingerprint is matched against
 * LocalPresence to get online state, transport and address. Presence must be started after nearby
 * permissions are granted and stopped when the screen leaves composition. Tapping an online row
 * stores it in selected, which opens PlayWithFriendDialog; choosing play hands the peer address
 * and transport flag to onPlayWithFriend.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.TransportType
import com.example.chessapp.presence.LocalPresence
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.ui.components.AppBottomBar
import com.example.chessapp.ui.components.BottomTab
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.ui.theme.PanelBorder
import com.example.chessapp.ui.theme.UiCornerRadius

/**
 * Экран «Друзья»: список контактов из [FriendsStore] с онлайн-статусом,
 * полученным через [LocalPresence] (активен пока экран открыт).
 * При тапе на онлайн-друга открывает диалог игры через его текущий
 * транспорт: сеть (Wi-Fi) или Bluetooth.
 */
@Composable
fun FriendsScreen(
    onBack: () -> Unit,
    onPlayWithFriend: (address: String, isBluetooth: Boolean) -> Unit,
    onHomeClick: () -> Unit,
    onSettingsClick: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that every recomposition uses the same instance, and the start and stop calls
    // below act on one object.
    val presence = remember { LocalPresence(context, scope) }

    val permissionTitle = stringResource(R.string.mesh_permission_title)
    val permissionText = stringResource(R.string.mesh_permission_text)
    // The callback starts presence only if the user grants the request; on refusal nothing starts
    // and every friend shows as offline.
    val requestPermissions = rememberPermissionRequester(
        permissions = AppPermissions.nearby,
        title = permissionTitle,
        text = permissionText,
    ) { granted -> if (granted) presence.start() }

    // Keyed on Unit, so this runs once when the screen enters composition. onDispose pairs each
    // visit with a stop call.
    DisposableEffect(Unit) {
        if (AppPermissions.allGranted(context, AppPermissions.nearby)) presence.start()
        else requestPermissions()
        onDispose { presence.stop() }
    }

    // Observing the peers state makes the screen recompose whenever the set of reachable peers
    // changes.
    val online by presence.peers.collectAsState()
    // Keyed on the online value, so the store is read again each time the peer set changes and
    // reused across other recompositions.
    val friends = remember(online) { FriendsStore.list() }
    val knownPeers = remember { KnownPeers(context) }

    // A non-null value is what shows the dialog; both dialog callbacks reset it to null.
    var selected by remember { mutableStateOf<FriendEntry?>(null) }

    // The FRIENDS tab is marked current, and the slot after onHomeClick gets an empty lambda.
    GlassScaffold(
        "",
        null,
        bottomBar = {
            AppBottomBar(BottomTab.FRIENDS, onHomeClick, {}, onSettingsClick)
        },
    ) {
        Text(
            text = stringResource(R.string.friends_title),
            color = Color.White,
            style = MaterialTheme.typography.headlineSmall,
        )

        // With no stored friends, only a title and a hint are shown in place of rows.
        if (friends.isEmpty()) {
            Text(
                text = stringResource(R.string.friends_empty_title),
                color = Color.White,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.friends_empty_hint),
                color = Color.White.copy(alpha = 0.65f),
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Онлайн — сверху.
            val sorted = friends.sortedByDescending { friend ->
                val fp = knownPeers.publicKeyOf(friend.userId)
                    ?.let { DeviceKeys.fingerprintOf(it) }
                // Sorting by a Boolean descending puts true first. The sort is stable, so friends
                // keep their store order within each group; for example, [A offline, B online, C
                // online] becomes [B, C, A]. A friend with no known public key has no fingerprint
                // and counts as offline.
                fp != null && presence.isOnline(fp)
            }
            sorted.forEach { friend ->
                val fp = knownPeers.publicKeyOf(friend.userId)
                    ?.let { DeviceKeys.fingerprintOf(it) }
                val isOnline = fp != null && presence.isOnline(fp)
                // Null when there is no fingerprint; FriendRow then shows no transport label.
                val transport = fp?.let { presence.transportOf(it) }
                FriendRow(
                    friend = friend,
                    isOnline = isOnline,
                    transport = transport,
                    onClick = { if (isOnline) selected = friend },
                )
            }
        }
    }

    // Fingerprint and transport are looked up again when the dialog is composed, so the dialog
    // reflects the friend's current presence state.
    selected?.let { friend ->
        val fp = knownPeers.publicKeyOf(friend.userId)?.let { DeviceKeys.fingerprintOf(it) }
        val transport = fp?.let { presence.transportOf(it) }
        // selected is cleared before the address lookup, so the dialog closes even when no address
        // is found. In that case onPlayWithFriend is not called.
        PlayWithFriendDialog(
            friend = friend,
            transport = transport,
            onPlay = { isBluetooth ->
                selected = null
                val address = fp?.let { presence.addressOf(it) }
                if (address != null) {
                    onPlayWithFriend(address, isBluetooth)
                }
            },
            onDismiss = { selected = null },
        )
    }
}

@Composable
private fun FriendRow(
    friend: FriendEntry,
    isOnline: Boolean,
    transport: TransportType?,
    onClick: () -> Unit,
) {
    // Clicks are enabled only for online friends, so offline cards give no tap response.
    GlassCard(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .clickable(enabled = isOnline, onClick = onClick),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar comes from the entry's base64 field, drawn at 44 dp.
            AvatarCircle(base64 = friend.avatarBase64, size = 44.dp)
            // Weight 1 lets the name column take the remaining width, which pushes the rating to
            // the far end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(friend.name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // An 8 dp status dot that uses the same accent color as the "online" text
                    // below, or faint white when the friend is offline.
                    Box(
                        modifier = Modifier.size(8.dp).clip(CircleShape).background(
                            if (isOnline) Color(0xFF7BE495) else Color.White.copy(alpha = 0.3f),
                        ),
                    )
                    Text(
                        text = if (isOnline) stringResource(R.string.friends_online)
                        else stringResource(R.string.friends_offline),
                        color = if (isOnline) Color(0xFF7BE495) else Color.White.copy(alpha = 0.5f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // The transport label appears only for online friends with a known transport.
                    // Any value other than BLUETOOTH is labelled as Wi-Fi.
                    if (isOnline && transport != null) {
                        Text(
                            text = stringResource(
                                if (transport == TransportType.BLUETOOTH) R.string.mesh_via_bluetooth
                                else R.string.mesh_via_wifi,
                            ),
                            color = Color.White.copy(alpha = 0.55f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The friend's elo is shown as plain text at the row's trailing edge.
            Text(friend.elo.toString(), color = Color.White.copy(alpha = 0.7f),
                style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * Стеклянный диалог игры с другом: кнопка для текущего транспорта друга
 * (Bluetooth или сеть) и кнопка отмены.
 */
@Composable
private fun PlayWithFriendDialog(
    friend: FriendEntry,
    transport: TransportType?,
    onPlay: (isBluetooth: Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val shape = RoundedCornerShape(UiCornerRadius)
    // Tapping outside the dialog or pressing back calls onDismiss, which clears selected.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .glass(shape)
                .border(1.dp, PanelBorder, shape)
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(friend.name, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(
                text = stringResource(R.string.friends_choose_transport),
                color = Color.White.copy(alpha = 0.8f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Exactly one play button is shown. BLUETOOTH gives onPlay(true); any other transport,
            // including null, gives the Wi-Fi button and onPlay(false).
            if (transport == TransportType.BLUETOOTH) {
                GlassButton(onClick = { onPlay(true) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.mesh_via_bluetooth))
                }
            } else {
                GlassButton(onClick = { onPlay(false) }, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.mesh_via_wifi))
                }
            }
            // Cancel uses the platform's own string resource, not an app string.
            GlassOutlinedButton(onDismiss, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(android.R.string.cancel))
            }
        }
    }
}
