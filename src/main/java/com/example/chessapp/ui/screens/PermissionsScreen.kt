/*
 * Renders a network diagnostics screen showing the nearby-permission status, the last disconnect
 * reason and the network counters, plus a button that copies a text report to the clipboard. The
 * permission status is cached against `tick`. Both a polling loop and the permission requester's
 * callback bump `tick`, and each bump runs `NetworkRequirements.check` again. `PermissionItem`
 * draws the status card and shows a grant button only while the permission is missing.
 */
package com.example.chessapp.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.network.DisconnectReason
import com.example.chessapp.network.NetworkLog
import com.example.chessapp.network.NetworkMetrics
import com.example.chessapp.network.NetworkRequirements
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.rememberPermissionRequester
import kotlinx.coroutines.delay

@Composable
fun PermissionsScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Пересоздаём карточку прав при "тике": первый через 2с после входа, дальше каждые 2с.
    var tick by remember { mutableStateOf(0) }
    // The check runs again only when `tick` changes, so a grant made outside this screen, such as
    // in system settings, shows up by the next tick at the latest.
    val status = remember(tick) { NetworkRequirements.check(context) }

    // The `Unit` key starts the loop once per entry into composition, and Compose cancels it when
    // the screen leaves, which ends the infinite `while`.
    LaunchedEffect(Unit) {
        delay(2000)
        while (true) {
            tick++
            delay(2000)
        }
    }

    // The callback bumps `tick` so the card is rechecked right after the dialog, without waiting
    // up to two seconds for the next poll.
    val requestPermissions = rememberPermissionRequester(
        AppPermissions.nearby,
        stringResource(R.string.mesh_permission_title),
        stringResource(R.string.mesh_permission_text),
    ) { tick++ }

    GlassScaffold(title = stringResource(R.string.permissions_card_title), onBack = onBack) {
        PermissionItem(
            ok = status.permissionsGranted,
            title = stringResource(R.string.perm_nearby_title),
            text = stringResource(R.string.perm_nearby_text),
            onGrant = requestPermissions,
        )

        // Причина последнего разрыва.
        val lastReason by NetworkLog.lastReason.collectAsState()
        // `NONE` means there is nothing to report, so the line is left out entirely.
        if (lastReason != DisconnectReason.NONE) {
            Text(
                stringResource(R.string.diag_last_reason, lastReason.userText),
                color = Color(0xFFFFC46B),
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Счётчики сети; текст пересчитывается при каждом обновлении.
        val metrics by NetworkMetrics.updated.collectAsState()
        // The collected value serves only as the `remember` key, and the shown text is read back
        // from `NetworkMetrics.asText()`, so an update with an unchanged value does not rebuild
        // the text.
        val metricsText = remember(metrics) { NetworkMetrics.asText() }
        Text(
            metricsText.trim(),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodySmall
        )

        // The report is built at click time, so it uses the current counters and log rather than
        // the text last drawn, and a blank log becomes a placeholder line.
        GlassOutlinedButton(onClick = {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val report = buildString {
                append("=== Счётчики сети ===\n")
                append(NetworkMetrics.asText())
                append("\n=== События ===\n")
                append(NetworkLog.asText().ifBlank { "журнал пуст" })
            }
            cm.setPrimaryClip(ClipData.newPlainText("network report", report))
        }, modifier = Modifier.fillMaxWidth()) { Text("Скопировать отчёт") }
    }
}

@Composable
private fun PermissionItem(ok: Boolean, title: String, text: String, onGrant: () -> Unit) {
    GlassCard(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both the mark and its colour come from `ok`: green check when granted, red cross
            // otherwise.
            Text(if (ok) "✓" else "✗",
                color = if (ok) Color(0xFF7BE495) else Color(0xFFFF6B6B))
            Text(title, color = Color.White, style = MaterialTheme.typography.titleMedium)
        }
        Text(text, color = Color.White.copy(alpha = 0.75f),
            style = MaterialTheme.typography.bodySmall)
        // A granted card has no action, because the button is composed only when `ok` is false.
        if (!ok) GlassOutlinedButton(onGrant, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.grant_button))
        }
    }
}
