/*
 * Draws the board, the promotion picker and the chat dialog of a game. ChessBoardView maps each of
 * the 64 cells to a square index according to the flip, layers shading and highlights over the
 * chosen board picture, and reports taps through onSquareClick only when interactive. PieceIcon
 * draws a piece from drawables or as a Unicode glyph, both indexed by the piece type's ordinal.
 * ChatDialog lists messages as bubbles, sends trimmed text, and turns a picked photo into Base64
 * on an IO thread before passing it to onSendImage.
 */
package com.example.chessapp.ui.components

import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.draw.*
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.graphics.*
import androidx.compose.ui.platform.*
import androidx.compose.ui.res.*
import androidx.compose.ui.unit.*
import com.example.chessapp.R
import com.example.chessapp.engine.*
import com.example.chessapp.ui.screens.AvatarCodec
import com.example.chessapp.ui.theme.*
import com.example.chessapp.viewmodel.ChatMessage
import kotlinx.coroutines.*

// Indexed by PieceType.ordinal: pawn, knight, bishop, rook, queen, king.
private val whiteImages = listOf(R.drawable.piece_white_pawn, R.drawable.piece_white_knight, R.drawable.piece_white_bishop,
    R.drawable.piece_white_rook, R.drawable.piece_white_queen, R.drawable.piece_white_king)
/**
 * Same order as whiteImages.
 */
private val blackImages = listOf(R.drawable.piece_black_pawn, R.drawable.piece_black_knight, R.drawable.piece_black_bishop,
    R.drawable.piece_black_rook, R.drawable.piece_black_queen, R.drawable.piece_black_king)

@Composable
private fun PieceIcon(piece: Piece, imagePieces: Boolean) {
    val white = piece.color == PieceColor.WHITE
    if (imagePieces) {
        Image(painterResource((if (white) whiteImages else blackImages)[piece.type.ordinal]), null, Modifier.fillMaxSize().padding(3.dp))
    } else {
        // Each string holds six single-character glyphs in ordinal order, outline ones for white
        // and filled ones for black.
        Text((if (white) "♙♘♗♖♕♔" else "♟♞♝♜♛♚")[piece.type.ordinal].toString(), color = Color.Black, fontSize = 30.sp)
    }
}

/** Square 0 = a1 … 63 = h8; white is at the bottom unless [flipBoard]. */
@Composable
fun ChessBoardView(
    board: Board,
    selectedSquare: Int?,
    legalMoves: List<Int>,
    inCheckSquare: Int?,
    flipBoard: Boolean,
    onSquareClick: (Int) -> Unit,
    lastMove: Move?,
    interactive: Boolean,
) {
    val context = LocalContext.current
    // Read once while the view stays composed; remember has no key, so settings changed later show
    // only when it is composed anew.
    val look = remember { Appearance.load(context) }
    // The chosen board picture shows through the light squares; dark ones are shaded over it.
    Column(Modifier.fillMaxWidth().aspectRatio(1f).paint(painterResource(Appearance.boards[look.board]), contentScale = ContentScale.Crop)) {
        for (row in 0..7) Row(Modifier.weight(1f)) {
            for (col in 0..7) {
                // Unflipped, row 0 col 0 is (7 - 0) * 8 + 0 = 56, a8 at the top left; flipped, it
                // is 0 * 8 + 7 - 0 = 7, h1.
                val idx = if (flipBoard) row * 8 + 7 - col else (7 - row) * 8 + col
                val file = idx % 8
                val rank = idx / 8
                // a1 is index 0 with file 0 and rank 0, so an even sum is dark and b1, sum 1, is
                // light.
                val light = (file + rank) % 2 == 1
                // Check wins over selection, which wins over the last-move tint; one mark shows
                // per square.
                val mark = when {
                    idx == inCheckSquare -> Color.Red.copy(alpha = 0.6f)
                    idx == selectedSquare -> ChessGreen.copy(alpha = 0.7f)
                    idx == lastMove?.from || idx == lastMove?.to -> Color.Yellow.copy(alpha = 0.35f)
                    else -> Color.Transparent
                }
                // Shade and mark are two stacked backgrounds; the tag "sq" plus the index lets
                // tests find a square.
                var m = Modifier.weight(1f).fillMaxHeight().background(if (light) Color.Transparent else Color.Black.copy(alpha = 0.35f))
                    .background(mark).testTag("sq$idx")
                // Without interactive no click handler is attached, so taps do nothing.
                if (interactive) m = m.clickable { onSquareClick(idx) }
                Box(m, contentAlignment = Alignment.Center) {
                    board[idx]?.let { PieceIcon(it, look.imagePieces) }
                    // A small dot on each square listed in legalMoves.
                    if (idx in legalMoves) Box(Modifier.size(12.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.35f)))
                    if (look.coordinates) {
                        // Rank digits go on the left column and file letters on the bottom row,
                        // taken from the square itself so they follow the flip: rank 3 prints '1'
                        // + 3 = '4'.
                        if (col == 0) Coordinate("${'1' + rank}", Alignment.TopStart)
                        if (row == 7) Coordinate("${'a' + file}", Alignment.BottomEnd)
                    }
                }
            }
        }
    }
}

@Composable
private fun BoxScope.Coordinate(text: String, where: Alignment) {
    Text(text, Modifier.align(where).padding(horizontal = 2.dp), Color.White, fontSize = 9.sp)
}

@Composable
fun PromotionDialog(sideToMove: PieceColor, onPick: (PieceType) -> Unit, onDismiss: () -> Unit) {
    GlassDialog(onDismiss) {
        Text(stringResource(R.string.promotion_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Offers the four promotion pieces in the colour of the side to move; the pick goes to
            // onPick as its type.
            listOf(PieceType.QUEEN, PieceType.ROOK, PieceType.BISHOP, PieceType.KNIGHT).forEach { type ->
                Box(
                    Modifier.size(56.dp).clip(RoundedCornerShape(8.dp)).background(Color.White.copy(alpha = 0.85f)).clickable { onPick(type) },
                    contentAlignment = Alignment.Center,
                ) { PieceIcon(Piece(type, sideToMove), Appearance.imagePieces) }
            }
        }
    }
}

@Composable
fun ChatDialog(messages: List<ChatMessage>, onSend: (String) -> Unit, onSendImage: (String) -> Unit, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("") }
    // Decoding and compressing a photo is slow, so it runs off the main thread.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) {
            val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return@launch
            val base64 = AvatarCodec.compressForStorage(bitmap)
            // onSendImage is called back on the main thread.
            withContext(Dispatchers.Main) { onSendImage(base64) }
        }
    }
    GlassDialog(onDismiss) {
        Text(stringResource(R.string.chat_title), color = Color.White, style = MaterialTheme.typography.titleLarge)
        // Messages scroll once they pass 320 dp.
        Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (messages.isEmpty()) Text(stringResource(R.string.chat_empty), color = Color.White.copy(alpha = 0.6f))
            messages.forEach { msg ->
                // Mine on the right, the opponent's on the left.
                Column(
                    Modifier.align(if (msg.fromMe) Alignment.End else Alignment.Start).clip(RoundedCornerShape(12.dp))
                        .background(if (msg.fromMe) ChessGreen.copy(alpha = 0.8f) else Color.White.copy(alpha = 0.15f)).padding(8.dp),
                ) {
                    msg.text?.let { Text(it, color = Color.White) }
                    // Keyed on the Base64 text, so each image is decoded once rather than on every
                    // recomposition.
                    val image = remember(msg.imageBase64) { msg.imageBase64?.let(::decodeChatImage) }
                    image?.let { Image(it.asImageBitmap(), null, Modifier.sizeIn(maxWidth = 200.dp, maxHeight = 200.dp)) }
                }
            }
        }
        OutlinedTextField(
            text, { text = it }, Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.chat_input_hint)) },
            colors = whiteOutlinedTextFieldColors(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            GlassOutlinedButton({ picker.launch("image/*") }) { Text("🖼") }
            // Blank input sends nothing but is still cleared; other text is sent trimmed.
            GlassButton({ if (text.isNotBlank()) onSend(text.trim()); text = "" }, Modifier.weight(1f)) { Text("➤") }
        }
        GlassOutlinedButton(onDismiss, Modifier.fillMaxWidth()) { Text(stringResource(R.string.chat_close)) }
    }
}
