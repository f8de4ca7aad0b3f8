/*
 * Sets up a nearby game. The user picks Bluetooth or LAN and a time control, then hosts, taps a
 * discovered device, or types a LAN address. Permissions are requested when the screen first
 * composes. The answer is stored in granted, which gates both discovery and the device list.
 * Hosting also goes through the requester, and the hostWhenGranted flag lets onHost run only after
 * a positive answer. The discovery effect is keyed on type and granted, so any change stops the
 * old search and starts a new one.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.example.chessapp.R
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.BleTransport
import com.example.chessapp.network.LanTransport
import com.example.chessapp.network.TransportType
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import com.example.chessapp.ui.theme.whiteOutlinedTextFieldColors

@Composable
fun ConnectionScreen(
    bleTransport: BleTransport,
    lanTransport: LanTransport,
    onHost: (TransportType, TimeControl) -> Unit,
    onJoin: (TransportType, TimeControl, String) -> Unit,
    onBack: () -> Unit,
) {
    // The screen starts on Bluetooth, and changing the transport restarts discovery.
    var type by remember { mutableStateOf(TransportType.BLUETOOTH) }
    // The chosen time control goes to both onHost and onJoin.
    var tc by remember { mutableStateOf(TimeControl.BLITZ_5_0) }
    // null until the user has answered (or the permissions were already there).
    var granted by remember { mutableStateOf<Boolean?>(null) }
    // (name, address to connect to) of the devices the chosen transport found.
    var devices by remember { mutableStateOf(emptyList<Pair<String, String>>()) }
    var manualAddress by remember { mutableStateOf("") }
    // Hosting waits for the permission answer, so the tap that asked also hosts.
    var hostWhenGranted by remember { mutableStateOf(false) }
    val askPermissions = rememberPermissionRequester(
        AppPermissions.nearby,
        stringResource(R.string.mesh_permission_title),
        stringResource(R.string.mesh_permission_text),
    ) { ok ->
        granted = ok
        // type and tc are read when the answer arrives, so the current choices are used.
        if (ok && hostWhenGranted) onHost(type, tc)
        // The flag is cleared after every answer, so a later automatic answer cannot host without
        // a fresh tap.
        hostWhenGranted = false
    }
    // LaunchedEffect(Unit) runs once on entry. If the permissions are already held, granted
    // becomes true with no dialog, and nothing is hosted because the flag is still false.
    LaunchedEffect(Unit) { askPermissions() }

    // Discovery runs only for the chosen transport, and stops when the choice changes or the screen is left.
    DisposableEffect(type, granted) {
        // Clearing first keeps devices found by the previous transport out of the new list.
        devices = emptyList()
        // The transport is captured here, so onDispose stops the search this run began even after
        // type has changed.
        val bluetooth = type == TransportType.BLUETOOTH
        if (granted == true) {
            // Each callback replaces the whole list. Bluetooth devices are joined by address, LAN
            // peers by id.
            if (bluetooth) bleTransport.discoverNearby { list -> devices = list.map { it.name to it.address } }
            else lanTransport.discoverPeers { list -> devices = list.map { it.name to it.id } }
        }
        // Stop is called on every key change or exit, including when no discovery was started
        // because granted was not true.
        onDispose { if (bluetooth) bleTransport.stopDiscovery() else lanTransport.stopDiscovery() }
    }

    GlassScaffold(title = stringResource(R.string.nearby_title), onBack = onBack) {
        Choice(R.string.connection_method, TransportType.entries, type, { type = it }) {
            if (it == TransportType.BLUETOOTH) meshViaBluetoothLambda() else meshViaWifiLambda()
        }
        TimeControlChoice(tc) { tc = it }
        // If the permissions are already held, onHost runs during this tap through the requester's
        // immediate true.
        GlassButton(
            onClick = { hostWhenGranted = true; askPermissions() },
            modifier = Modifier.fillMaxWidth(),
            content = createGameWaitLabel,
        )
        // While granted is still null, neither the warning nor the device list is shown.
        if (granted == false) {
            Text(stringResource(R.string.need_permission_hint), color = Color(0xFFFFC46B), style = MaterialTheme.typography.bodyMedium)
        } else if (granted == true) {
            // An empty list shows the searching text instead of the heading.
            val hint = if (devices.isEmpty()) R.string.searching_devices else R.string.devices_nearby
            Text(stringResource(hint), color = Color.White, style = MaterialTheme.typography.titleMedium)
            for ((name, address) in devices) {
                // Tapping a card joins with that device's address and the current transport and
                // time control.
                GlassCard(modifier = Modifier.fillMaxWidth().clickable { onJoin(type, tc, address) }) {
                    Text(name, color = Color.White, style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
        // A typed address reaches a host that discovery cannot see (another subnet, mDNS blocked).
        if (type == TransportType.LAN) {
            // Trimming runs on every keystroke, so a leading or trailing space vanishes at once,
            // while inner spaces stay.
            OutlinedTextField(
                value = manualAddress,
                onValueChange = { manualAddress = it.trim() },
                modifier = Modifier.fillMaxWidth(),
                label = lanManualLabel,
                placeholder = { Text(stringResource(R.string.lan_manual_hint)) },
                singleLine = true,
                colors = whiteOutlinedTextFieldColors(),
            )
            // A typed address always joins over LAN. Because the text is trimmed, whitespace alone
            // cannot enable the button.
            GlassButton(
                onClick = { onJoin(TransportType.LAN, tc, manualAddress) },
                modifier = Modifier.fillMaxWidth(),
                enabled = manualAddress.isNotEmpty(),
                content = joinGameLabel,
            )
        }
    }
}
