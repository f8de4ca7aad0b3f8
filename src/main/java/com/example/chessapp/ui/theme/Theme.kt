package com.example.chessapp.ui.theme

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.unit.dp
import com.example.chessapp.R

val ChessGreen = Color(0xFF5D9B4A)
val PanelBorder = Color.White.copy(alpha = 0.18f)
val UiCornerRadius = 16.dp

// Dark and translucent, so the background picture still shows through.
fun Modifier.glass(shape: Shape): Modifier = clip(shape).background(Color(0xB0141A1F))

// Text fields sit on glass panels, so they are drawn in white.
@Composable
fun whiteOutlinedTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White, unfocusedTextColor = Color.White, cursorColor = Color.White,
    focusedBorderColor = ChessGreen, unfocusedBorderColor = PanelBorder,
    focusedLabelColor = Color.White, unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
    unfocusedPlaceholderColor = Color.White.copy(alpha = 0.5f),
)

@Composable
fun ChessAppTheme(content: @Composable () -> Unit) =
    MaterialTheme(darkColorScheme(primary = ChessGreen, secondaryContainer = ChessGreen), content = content)

/** The appearance choices: Compose state, so every board redraws as soon as one changes. */
object Appearance {
    val boards = listOf(R.drawable.board_wood, R.drawable.board_marble, R.drawable.board_metal,
        R.drawable.board_green, R.drawable.board_blue, R.drawable.board_leather)
    var board by mutableIntStateOf(0); private set
    var imagePieces by mutableStateOf(false); private set
    var coordinates by mutableStateOf(false); private set
    private var prefs: SharedPreferences? = null

    // Screens read the stored choices each time they show, so a restarted app shows them too.
    fun load(context: Context): Appearance {
        val p = context.getSharedPreferences("appearance", Context.MODE_PRIVATE).also { prefs = it }
        board = p.getInt("board", 0).coerceIn(boards.indices)
        imagePieces = p.getBoolean("imagePieces", false)
        coordinates = p.getBoolean("coordinates", false)
        return this
    }

    fun set(board: Int = this.board, imagePieces: Boolean = this.imagePieces, coordinates: Boolean = this.coordinates) {
        this.board = board
        this.imagePieces = imagePieces
        this.coordinates = coordinates
        prefs?.edit()?.putInt("board", board)?.putBoolean("imagePieces", imagePieces)
            ?.putBoolean("coordinates", coordinates)?.apply()
    }
}
