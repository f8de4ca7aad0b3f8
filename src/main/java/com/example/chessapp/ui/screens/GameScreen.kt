/*
 * Renders one game screen from the view model's uiState flow: network connection and
 * opponent-trust banners, the two clocks, the board, a turn/check line, network-only controls, and
 * then a set of modal dialogs each chosen by its own state flag. All user input goes back through
 * GameViewModel calls (square clicks, draw, resign, chat, promotion, rematch), and the screen
 * itself keeps only the chat-open flag. Every way out of the screen runs through exitGame, which
 * leaves the network game before calling onExit. The dialogs are not mutually exclusive, so two
 * can be composed in the same pass when their flags overlap.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.example.chessapp.R
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.TransportType
import com.example.chessapp.ui.components.ChatDialog
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassCard
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.ui.theme.ChessGreen
import com.example.chessapp.ui.theme.PanelBorder
import com.example.chessapp.ui.theme.UiCornerRadius
import com.example.chessapp.ui.theme.glass
import com.example.chessapp.viewmodel.GameMode
import com.example.chessapp.viewmodel.GameUiState
import com.example.chessapp.viewmodel.GameViewModel

// One year in seconds; clocks at or above this show as unlimited.
private const val NO_LIMIT_THRESHOLD_SECONDS = 365L * 24L * 60L * 60L

/** Shared game flow for vs-AI, pass-and-play, and multiplayer. Renders board, status, control buttons. */
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onExit: () -> Unit,
) {
    // Every exit, the dialogs' included, leaves any network game first.
    val exitGame = remember(viewModel, onExit) {
        {
            // Leave the network session before handing control back, so a live connection is not
            // left open once this screen is gone.
            viewModel.leaveNetworkGame()
            onExit()
        }
    }
    // collectAsState turns each new GameUiState into a recomposition of the whole screen; state is
    // the snapshot read for this pass, and every branch below reads that same snapshot.
    val state by viewModel.uiState.collectAsState()
    // Chat visibility is local UI state, not part of GameUiState; plain remember keeps it across
    // recompositions but not once the screen leaves composition.
    var chatOpen by remember { mutableStateOf(false) }

    // Everything in this block is scaffold content in the order written; the dialogs further down
    // sit outside the scaffold and are composed after it.
    GlassScaffold(title = "") {
        // Connection banner only for vs-player network.
        if (state.mode == GameMode.VS_PLAYER_NETWORK) {
            when (state.connectionState) {
                ConnectionState.CONNECTING -> {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                        Text(
                            text = stringResource(R.string.connecting_to_opponent),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                        )
                    }
                    // LAN host: an informational "waiting at <address>" line so the
                    // host knows what to share. Shown whenever we're waiting.
                    if (state.mode == GameMode.VS_PLAYER_NETWORK && state.activeTransport == TransportType.LAN) {
                        // A null lanHostAddress means the address is not known yet, so the pending
                        // text shows; once it is set, the address is formatted into the waiting
                        // message.
                        val address = state.lanHostAddress
                        val text = if (address == null) {
                            stringResource(R.string.lan_address_pending)
                        } else {
                            stringResource(R.string.lan_waiting_address, address)
                        }
                        Text(
                            text = text,
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.85f),
                        )
                    }
                }
                // A failed connection is reported whether or not the game had started, unlike the
                // disconnected case below.
                ConnectionState.FAILED -> {
                    Text(
                        text = stringResource(R.string.connection_failed),
                        style = MaterialTheme.typography.titleMedium,
                        color = Color(0xFFFF6B6B),
                    )
                }
                ConnectionState.DISCONNECTED -> {
                    // A disconnect before the game has started shows nothing; only a connection
                    // lost after gameStarted gets the red warning.
                    if (state.gameStarted) {
                        Text(
                            text = stringResource(R.string.connection_lost),
                            style = MaterialTheme.typography.titleMedium,
                            color = Color(0xFFFF6B6B),
                        )
                    }
                }
                // A working connection needs no banner.
                ConnectionState.CONNECTED -> Unit
            }
        }

        // Opponent card, shown when the opponent's profile is known.
        state.opponentProfile?.let { profile ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarCircle(base64 = profile.avatarBase64, size = 32.dp)
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(
                        text = profile.name,
                        style = MaterialTheme.typography.titleSmall,
                        color = Color.White,
                    )
                    // The opponent's rating is formatted into friends_elo_value under the name.
                    Text(
                        text = stringResource(R.string.friends_elo_value, profile.elo),
                        style = MaterialTheme.typography.labelSmall,
                        color = Color.White.copy(alpha = 0.65f),
                    )
                }
            }
        }

        // The colour labels are read once per composition and reused by the clock chips below.
        val whiteLabel = stringResource(R.string.color_white)
        val blackLabel = stringResource(R.string.color_black)
        // redInk has the same value as the red written out in the connection banners above, so
        // changing the warning colour means changing both places.
        val redInk = Color(0xFFFF6B6B)
        val warnInk = Color(0xFFFFC46B)

        // Trust warnings about the opponent.
        if (state.opponentUntrusted) {
            Text(
                text = stringResource(R.string.trust_impersonation),
                style = MaterialTheme.typography.bodyMedium,
                color = redInk,
            )
        } else if (state.opponentUnverified) {
            // Only reached when opponentUntrusted is false, so an opponent flagged as
            // impersonating never also gets the milder unverified note.
            Text(
                text = stringResource(R.string.trust_unverified),
                style = MaterialTheme.typography.bodySmall,
                color = warnInk,
            )
        }

        // Informational note when we trusted this peer for the first time.
        state.newPeerFingerprint?.let { fp ->
            Text(
                text = stringResource(R.string.trust_first_meeting, fp),
                style = MaterialTheme.typography.bodySmall,
                color = warnInk,
            )
        }

        // Clocks (both sides). Active side highlighted.
        state.clockState?.let { clock ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Black's chip is always placed first (left, under SpaceBetween) and White's
                // second, whatever flipBoard is. Each chip is highlighted only when clock.running
                // equals its colour; if running matches neither, both are drawn dimmed.
                ClockChip(label = blackLabel, millis = clock.blackMillis, highlighted = clock.running == PieceColor.BLACK)
                ClockChip(label = whiteLabel, millis = clock.whiteMillis, highlighted = clock.running == PieceColor.WHITE)
            }
        }

        // Status banner (turn / check / mate).
        val inCheckSquare = if (ChessEngine.isInCheck(state.board, state.board.sideToMove)) {
            // Only the side to move can be in check, so its king square is the one marked. The
            // same value also decides whether the check text appears under the turn line, so it is
            // computed before both uses.
            state.board.kingSquare(state.board.sideToMove)
        } else {
            null
        }

        // The board is flipped only when this player is Black; in pass-and-play, or whenever
        // myColor is anything other than BLACK, White stays at the bottom.
        val flipBoard = state.myColor == PieceColor.BLACK
        // interactive is true only while the game is ongoing, no promotion choice is pending and,
        // for network games, the link is CONNECTED. A network game whose connection dropped
        // therefore keeps the board visible but not interactive. The flag does not compare
        // sideToMove with myColor; whose turn it is is left to onSquareClicked.
        ChessBoardView(
            board = state.board,
            selectedSquare = state.selectedSquare,
            legalMoves = state.legalTargetsFromSelected,
            inCheckSquare = inCheckSquare,
            flipBoard = flipBoard,
            onSquareClick = { idx -> viewModel.onSquareClicked(idx) },
            lastMove = state.lastMove,
            interactive = state.status == GameStatus.ONGOING
                && state.pendingPromotion == null
                && (state.mode != GameMode.VS_PLAYER_NETWORK || state.connectionState == ConnectionState.CONNECTED),
        )

        if (state.status == GameStatus.ONGOING) {
            // The first matching case wins. AI thinking overrides everything, local play names the
            // colour to move, and other modes compare sideToMove with myColor. Example: a network
            // game with myColor BLACK and sideToMove WHITE falls through to opponent_turn.
            val text = when {
                state.aiThinking -> stringResource(R.string.ai_thinking)
                state.mode == GameMode.VS_PLAYER_LOCAL ->
                    stringResource(if (state.board.sideToMove == PieceColor.WHITE) R.string.turn_white else R.string.turn_black)
                state.board.sideToMove == state.myColor -> stringResource(R.string.your_turn)
                else -> stringResource(R.string.opponent_turn)
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The spinner appears only alongside the AI-thinking text.
                if (state.aiThinking) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White)
                }
                Text(
                    text = text,
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                )
            }
            // This is inside the ONGOING branch, so a mated king gets no check line; the game-over
            // dialog reports that result instead.
            if (inCheckSquare != null) {
                Text(
                    text = stringResource(R.string.check_indicator),
                    style = MaterialTheme.typography.titleMedium,
                    color = redInk,
                )
            }
        }

        // In-game controls
        if (state.mode == GameMode.VS_PLAYER_NETWORK && state.status == GameStatus.ONGOING) {
            // Draw, resign and chat exist only in a network game that is still ongoing. Once the
            // game ends they disappear, and rematch moves into the game-over dialog.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // After an offer, drawOfferSentByMe disables the button and switches its label to
                // waiting, so no second offer can be sent from here while that flag stays set.
                GlassOutlinedButton(
                    onClick = { viewModel.offerDraw() },
                    modifier = Modifier.weight(1f),
                    enabled = !state.drawOfferSentByMe,
                ) {
                    Text(
                        text = stringResource(if (state.drawOfferSentByMe) R.string.draw_offer_waiting else R.string.offer_draw),
                        color = Color.White,
                    )
                }
                // Resigning has no confirmation step; the tap goes straight to the view model.
                GlassOutlinedButton(
                    onClick = { viewModel.resign() },
                    modifier = Modifier.weight(1f),
                ) { Text(stringResource(R.string.resign), color = Color.White) }
            }
            // markChatRead runs before the dialog opens, so the unread badge clears as soon as the
            // chat is shown.
            ChatButton(
                unreadCount = state.unreadChatCount,
                onClick = { viewModel.markChatRead(); chatOpen = true },
            )
        }

        // The exit button is present in every mode and every status, so the screen can always be
        // left through exitGame.
        GlassButton(
            onClick = exitGame,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.exit), color = Color.White) }
    }

    // Promotion picker
    if (state.pendingPromotion != null) {
        // The dialog stays up as long as pendingPromotion is non-null, and the board is
        // non-interactive for the same span. The dialog is given the board's current sideToMove as
        // the promoting side.
        PromotionDialog(
            sideToMove = state.board.sideToMove,
            onPick = viewModel::choosePromotion,
            onDismiss = viewModel::cancelPromotion,
        )
    }

    // Incoming draw offer
    if (state.drawOfferFromOpponent) {
        // Dismissing this dialog counts as declining, because IncomingDrawOfferDialog routes
        // onDismissRequest to onDecline.
        IncomingDrawOfferDialog(
            onAccept = { viewModel.respondToDrawOffer(true) },
            onDecline = { viewModel.respondToDrawOffer(false) },
        )
    }

    // The chat closes only through onDismiss, which resets chatOpen. Messages are read from the
    // current state, so new ones appear while the dialog is open.
    if (chatOpen) {
        ChatDialog(
            messages = state.chatMessages,
            onSend = viewModel::sendChatMessage,
            onSendImage = viewModel::sendChatImage,
            onDismiss = { chatOpen = false },
        )
    }

    // Game over
    if (state.status != GameStatus.ONGOING) {
        // Dismissing the game-over dialog leaves the game just like its exit button. onRematch is
        // offered only in VS_AI mode, and onOfferRematch only in network mode.
        GameOverDialog(
            status = state.status,
            state = state,
            onRematch = { viewModel.rematchVsAi() },
            onExit = exitGame,
            onOfferRematch = { viewModel.offerRematch() },
        )
    }

    // The opponent left the game
    if (state.opponentLeft) {
        // This can show at the same time as the game-over dialog. Both exit through exitGame.
        OpponentLeftDialog(onExit = exitGame)
    }

    // Opponent invited us back
    if (state.rematchOfferFromOpponent) {
        // Dismissing the rematch offer declines it, through RematchOfferDialog's onDismissRequest.
        RematchOfferDialog(
            onAccept = { viewModel.acceptRematch() },
            onDecline = { viewModel.declineRematch() },
        )
    }
}

/**
 * Any dismissal, whether back press or tapping outside, exits the game just like the button does,
 * so there is no way to stay on the screen once this shows.
 */
@Composable
private fun OpponentLeftDialog(onExit: () -> Unit) {
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(RoundedCornerShape(UiCornerRadius))
                .border(1.dp, PanelBorder, RoundedCornerShape(UiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.opponent_left_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = stringResource(R.string.opponent_left_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.exit), color = Color.White)
            }
        }
    }
}

/**
 * Shown when the opponent proposes a rematch; dismissing the dialog is treated as declining, so
 * the offer is never left unanswered when the dialog closes.
 */
@Composable
private fun RematchOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(RoundedCornerShape(UiCornerRadius))
                .border(1.dp, PanelBorder, RoundedCornerShape(UiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.rematch_offer_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = stringResource(R.string.rematch_offer_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            GlassButton(onClick = onAccept, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_accept), color = Color.White)
            }
            GlassOutlinedButton(onClick = onDecline, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.rematch_decline), color = Color.White)
            }
        }
    }
}

/**
 * The unread badge is layered over the top-end corner of the full-width button and drawn only for
 * a positive count. The count is printed in full, without a cap, inside the 20dp circle.
 */
@Composable
private fun ChatButton(unreadCount: Int, onClick: () -> Unit) {
    Box {
        GlassOutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.chat), color = Color.White)
        }
        if (unreadCount > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(ChessGreen),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = unreadCount.toString(),
                    color = Color.White,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * Accept and decline share the row in equal widths through weight(1f). Dismissing calls onDecline,
 * so closing the dialog answers the offer as declined.
 */
@Composable
private fun IncomingDrawOfferDialog(onAccept: () -> Unit, onDecline: () -> Unit) {
    Dialog(onDismissRequest = onDecline) {
        Column(
            modifier = Modifier
                .glass(RoundedCornerShape(UiCornerRadius))
                .border(1.dp, PanelBorder, RoundedCornerShape(UiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.draw_offer_received_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = stringResource(R.string.draw_offer_received_text),
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                GlassButton(onClick = onAccept, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.accept), color = Color.White)
                }
                GlassOutlinedButton(onClick = onDecline, modifier = Modifier.weight(1f)) {
                    Text(stringResource(R.string.decline), color = Color.White)
                }
            }
        }
    }
}

/**
 * Builds the result message from status before opening the dialog, then picks the rematch controls
 * by mode. The winner is always derived as the opposite of the side that lost.
 */
@Composable
private fun GameOverDialog(
    status: GameStatus,
    state: GameUiState,
    onRematch: () -> Unit,
    onExit: () -> Unit,
    onOfferRematch: () -> Unit = {},
) {
    val whiteLabel = stringResource(R.string.color_white)
    val blackLabel = stringResource(R.string.color_black)
    val msg = when (status) {
        GameStatus.CHECKMATE -> {
            // The side to move has been mated → the other side won.
            val winner = if (state.board.sideToMove == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.checkmate_winner, winner)
        }
        GameStatus.STALEMATE -> stringResource(R.string.stalemate)
        GameStatus.DRAW_50_MOVES -> stringResource(R.string.draw_50_moves)
        GameStatus.DRAW_REPETITION -> stringResource(R.string.draw_repetition)
        GameStatus.DRAW_MATERIAL -> stringResource(R.string.draw_material)
        GameStatus.TIMEOUT -> {
            // The side that timed out loses. If timedOutSide is WHITE, Black is named winner; any
            // other value names White.
            val winner = if (state.timedOutSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.timeout_winner, winner)
        }
        GameStatus.RESIGNATION -> {
            // Same rule for resignation: the resigning side loses, and any value other than WHITE
            // makes White the named winner.
            val winner = if (state.resignedSide == PieceColor.WHITE) blackLabel else whiteLabel
            stringResource(R.string.resignation_winner, winner)
        }
        GameStatus.DRAW_AGREEMENT -> stringResource(R.string.draw_agreement)
        // Returning here means no dialog is drawn for an ongoing game, even though GameScreen
        // already calls this only when the status is not ONGOING.
        GameStatus.ONGOING -> return
    }
    // Dismissal uses onExit, which GameScreen passes as exitGame, so closing the dialog leaves the
    // game.
    Dialog(onDismissRequest = onExit) {
        Column(
            modifier = Modifier
                .glass(RoundedCornerShape(UiCornerRadius))
                .border(1.dp, PanelBorder, RoundedCornerShape(UiCornerRadius))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.game_over_title),
                style = MaterialTheme.typography.titleLarge,
                color = Color.White,
            )
            Text(
                text = msg,
                style = MaterialTheme.typography.bodyLarge,
                color = Color.White.copy(alpha = 0.9f),
            )
            // VS_AI gets an immediate rematch button. A network game can offer a rematch only
            // while the opponent is still present, and after offering shows the waiting text
            // instead of the button. Every other mode, pass-and-play included, gets only the exit
            // button.
            when {
                state.mode == GameMode.VS_AI -> {
                    GlassButton(onClick = onRematch, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.rematch), color = Color.White)
                    }
                }
                state.mode == GameMode.VS_PLAYER_NETWORK && !state.opponentLeft -> {
                    if (state.rematchOfferedByMe) {
                        Text(
                            text = stringResource(R.string.rematch_waiting),
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color.White.copy(alpha = 0.8f),
                        )
                    } else {
                        GlassButton(onClick = onOfferRematch, modifier = Modifier.fillMaxWidth()) {
                            Text(stringResource(R.string.offer_rematch), color = Color.White)
                        }
                    }
                }
                else -> Unit
            }
            // Exit is always offered, whatever the mode or rematch state.
            GlassOutlinedButton(onClick = onExit, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.exit), color = Color.White)
            }
        }
    }
}

/**
 * Integer division truncates to whole seconds before formatting, and minutes are never rolled into
 * hours. For example, 125_999 ms gives 125 s, shown as "2:05", and 3_600_000 ms shows as "60:00".
 * At 31_536_000 s or more (NO_LIMIT_THRESHOLD_SECONDS) the chip shows an infinity sign instead.
 * The running side uses the larger titleLarge style in full white; the other is dimmed to 70%
 * alpha.
 */
@Composable
private fun ClockChip(label: String, millis: Long, highlighted: Boolean) {
    val seconds = millis / 1000
    val text = if (seconds >= NO_LIMIT_THRESHOLD_SECONDS) {
        "$label: \u221E"
    } else {
        val m = (seconds / 60).toInt()
        val s = (seconds % 60).toInt()
        "$label: %d:%02d".format(m, s)
    }
    GlassCard {
        Text(
            text = text,
            style = if (highlighted) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium,
            color = if (highlighted) Color.White else Color.White.copy(alpha = 0.7f),
        )
    }
}
