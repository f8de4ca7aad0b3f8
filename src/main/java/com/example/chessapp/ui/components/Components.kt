/*
 * Shared Compose building blocks that give the app's screens one look: a full-screen scaffold over
 * a darkened wood background, glass cards, buttons and dialogs that share one rounded shape, a
 * bottom navigation bar, and a permission requester. GlassScaffold stacks an optional back button,
 * an optional title, a scrolling content column and a bottom bar over AppBackgroundImage.
 * rememberPermissionRequester returns a function that either reports success at once or opens a
 * GlassDialog, and that dialog launches the system request. Both paths end in the latest onResult.
 */
package com.example.chessapp.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.network.AppPermissions
import com.example.chessapp.ui.theme.*

private val panelShape = RoundedCornerShape(UiCornerRadius)

@Composable
fun GlassScaffold(
    title: String,
    onBack: (() -> Unit)? = null,
    bottomBar: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Box draws children in order, so the background sits under the column that follows it.
    Box(Modifier.fillMaxSize()) {
        AppBackgroundImage(Modifier.fillMaxSize())
        // Only the column is padded for the system bars, so the background still fills the screen
        // edge to edge.
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            // The back button is drawn only when onBack is given.
            if (onBack != null) TextButton(onBack, Modifier.padding(start = 4.dp, top = 4.dp)) {
                Text("← ", color = Color.White)
                Text(stringResource(R.string.back), color = Color.White)
            }
            // An empty title emits no Text, so no blank heading row takes space.
            if (title.isNotEmpty()) {
                Text(title, Modifier.padding(horizontal = 16.dp), Color.White, style = MaterialTheme.typography.headlineSmall)
            }
            // weight(1f) gives this column all the height the header and bottomBar leave, so the
            // bar stays pinned while long content scrolls. The padding comes after verticalScroll,
            // so it scrolls with the content.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
            // The default bottomBar is empty and emits nothing.
            bottomBar()
        }
    }
}

@Composable
fun GlassCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier comes first, so a clickable or size passed in wraps the glass
    // background and the border. The inner padding comes last and sits inside the border.
    Column(
        modifier.glass(panelShape).border(1.dp, PanelBorder, panelShape).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

@Composable
fun GlassButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    // Positional arguments follow Material3's order: onClick, modifier, enabled, shape.
    Button(
        onClick, modifier, enabled, panelShape,
        ButtonDefaults.buttonColors(containerColor = ChessGreen, contentColor = Color.White),
        content = content,
    )
}

@Composable
fun GlassOutlinedButton(onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) {
    OutlinedButton(
        onClick, modifier, enabled, panelShape,
        ButtonDefaults.outlinedButtonColors(containerColor = Color.Black.copy(alpha = 0.3f), contentColor = Color.White),
        border = BorderStroke(1.dp, PanelBorder),
        content = content,
    )
}

@Composable
fun AppBackgroundImage(modifier: Modifier = Modifier) {
    Box(modifier) {
        // The image is decorative (null description), and Crop fills any aspect ratio without
        // distortion.
        Image(painterResource(R.drawable.bg_chess_wood), null, Modifier.matchParentSize(), contentScale = ContentScale.Crop)
        // The scrim keeps white text readable on the wood.
        Box(Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.55f)))
    }
}

/**
 * The order of the entries sets the order of the items in AppBottomBar.
 */
enum class BottomTab { HOME, FRIENDS, SETTINGS }

@Composable
fun AppBottomBar(tab: BottomTab, onHome: () -> Unit, onFriends: () -> Unit, onSettings: () -> Unit) {
    NavigationBar(containerColor = Color.Black.copy(alpha = 0.6f)) {
        BottomTab.entries.forEach { t ->
            val (label, icon, onClick) = when (t) {
                BottomTab.HOME -> Triple(R.string.nav_home, R.drawable.ic_home, onHome)
                BottomTab.FRIENDS -> Triple(R.string.nav_friends, R.drawable.ic_friends, onFriends)
                // The SETTINGS tab shows the nav_about label and the info icon.
                BottomTab.SETTINGS -> Triple(R.string.nav_about, R.drawable.ic_info, onSettings)
            }
            // Only the item equal to tab is marked selected, whatever the callbacks do.
            NavigationBarItem(
                selected = t == tab,
                onClick = onClick,
                icon = { Icon(painterResource(icon), null, Modifier.size(24.dp)) },
                label = { Text(stringResource(label)) },
            )
        }
    }
}

// The app's dialogs are glass panels too.
@Composable
internal fun GlassDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) =
    Dialog(onDismiss) { GlassCard(content = content) }

// The returned function explains (title, text), then asks; onResult(true) only when all are granted.
@Composable
fun rememberPermissionRequester(
    permissions: Array<String>,
    title: String,
    text: String,
    onResult: (granted: Boolean) -> Unit,
): () -> Unit {
    val context = LocalContext.current
    // The launcher callback and the returned function are created once. Reading onResult through
    // this state makes them call the current callback, not the one from the first composition.
    val report by rememberUpdatedState(onResult)
    // This flag is true while the explanation dialog is shown. The returned function sets it, and
    // every button or dismiss clears it.
    var explaining by remember { mutableStateOf(false) }
    // The result map can be empty (request cancelled), so the permissions are checked again.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        report(AppPermissions.allGranted(context, permissions))
    }
    if (explaining) {
        // Outside dismissal and the "not now" button share this lambda, so both close the dialog
        // and report false.
        val notNow = { explaining = false; report(false) }
        GlassDialog(notNow) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge)
            Text(text, color = Color.White.copy(alpha = 0.9f))
            // The dialog is closed before the system request opens. The answer then comes only
            // through the launcher callback.
            GlassButton({ explaining = false; launcher.launch(permissions) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.permission_allow))
            }
            GlassOutlinedButton(notNow, Modifier.fillMaxWidth()) { Text(stringResource(R.string.permission_not_now)) }
        }
    }
    // The function is keyed on the array instance, so passing a new array each composition creates
    // a new function. When all permissions are already granted, it reports true at once and shows
    // no dialog.
    return remember(permissions) {
        { if (AppPermissions.allGranted(context, permissions)) report(true) else explaining = true }
    }
}
