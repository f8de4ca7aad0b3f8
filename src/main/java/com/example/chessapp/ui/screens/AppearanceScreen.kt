/*
 * A settings screen where the user picks a board image and switches image pieces and coordinates
 * on or off, with a preview board above. The Appearance object is loaded once, and each control
 * writes one field back through look.set. Each recomposition reads look.board, look.imagePieces
 * and look.coordinates to mark the current choices.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.ui.components.*
import com.example.chessapp.ui.theme.*

@Composable
fun AppearanceScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Without a key, remember loads the settings only when the screen enters composition, not on
    // each recomposition.
    val look = remember { Appearance.load(context) }
    GlassScaffold(stringResource(R.string.appearance_title), onBack) {
        // A preview board, so each choice shows at once.
        ChessBoardView(Board.initial(), null, emptyList(), null, false, {}, null, false)
        GlassCard(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.appearance_board_theme), color = Color.White, style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The choice is kept as the index into Appearance.boards, so the order of that
                // list decides which image a stored index shows.
                Appearance.boards.forEachIndexed { i, b ->
                    val shape = RoundedCornerShape(8.dp)
                    // weight(1f) splits the row evenly, and aspectRatio keeps each thumbnail
                    // square. Clipping before the border rounds the image corners. The selected
                    // thumbnail gets a 3 dp green border, the others 1 dp. The test tags run
                    // board0, board1 and so on.
                    Image(
                        painterResource(b), null,
                        Modifier.weight(1f).aspectRatio(1f).clip(shape)
                            .border(if (i == look.board) 3.dp else 1.dp, if (i == look.board) ChessGreen else PanelBorder, shape)
                            .selectable(i == look.board) { look.set(board = i) }.testTag("board$i"),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        }
        GlassCard(Modifier.fillMaxWidth()) {
            SwitchRow(R.string.appearance_image_pieces, R.string.appearance_image_pieces_hint, look.imagePieces) { look.set(imagePieces = it) }
            SwitchRow(R.string.appearance_coordinates, R.string.appearance_coordinates_hint, look.coordinates) { look.set(coordinates = it) }
        }
    }
}

/**
 * title and hint are string resource ids.
 */
@Composable
private fun SwitchRow(title: Int, hint: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable makes the whole row one tap target with switch semantics. The Switch below has a
    // null callback and only shows the state, so one tap toggles once.
    Row(Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(title), color = Color.White)
            // The hint is dimmed to 65% alpha under the title.
            Text(stringResource(hint), color = Color.White.copy(alpha = 0.65f), style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked, null)
    }
}
