/*
 * Holds the one immutable snapshot that GameViewModel publishes to every screen, plus the small
 * enums and chat type it uses. Each change is made with copy, so a screen always reads board,
 * clock, network and puzzle fields from one consistent value. Fields for other modes keep their
 * defaults. A bare GameUiState() has no mode, the initial board, white as myColor and everything
 * disconnected.
 */
package com.example.chessapp.viewmodel

import com.example.chessapp.clock.ClockState
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.TransportType
import com.example.chessapp.puzzles.Puzzle

/**
 * A null mode (the default) lets mayMove refuse every move.
 */
enum class GameMode { VS_AI, VS_PLAYER_LOCAL, VS_PLAYER_NETWORK, PUZZLE }

/**
 * GameViewModel moves to PLAYING when the opponent's profile message arrives. Only then does
 * mayMove accept moves in a network game.
 */
enum class HandshakeState { DISCONNECTED, TRANSPORT_CONNECTED, AUTHENTICATING, PLAYING }

/**
 * The view model fills only one of text or imageBase64 for each message it creates.
 */
data class ChatMessage(val fromMe: Boolean, val text: String? = null, val imageBase64: String? = null)

/**
 * WRONG stays until the next correct move sets NONE or SOLVED. SOLVED makes mayMove refuse any
 * further move.
 */
enum class PuzzleFeedback { NONE, WRONG, SOLVED }

/**
 * Puzzle loads replace myColor with the side to move of the puzzle position.
 */
data class GameUiState(
    val board: Board = Board.initial(), val mode: GameMode? = null, val myColor: PieceColor? = PieceColor.WHITE,
    // A game is in progress or finished and can be continued from the menu.
    val gameStarted: Boolean = false,
    val selectedSquare: Int? = null, val legalTargetsFromSelected: List<Int> = emptyList(), val lastMove: Move? = null,
    val pendingPromotion: Move? = null, val status: GameStatus = GameStatus.ONGOING,
    val timedOutSide: PieceColor? = null, val resignedSide: PieceColor? = null, val aiThinking: Boolean = false,
    val clockState: ClockState? = null,
    val connectionState: ConnectionState = ConnectionState.DISCONNECTED, val handshake: HandshakeState = HandshakeState.DISCONNECTED,
    val activeTransport: TransportType? = null, val lanHostAddress: String? = null,
    val opponentProfile: FriendEntry? = null, val opponentUntrusted: Boolean = false, val opponentUnverified: Boolean = false,
    val newPeerFingerprint: String? = null, val drawOfferSentByMe: Boolean = false, val drawOfferFromOpponent: Boolean = false,
    val chatMessages: List<ChatMessage> = emptyList(), val unreadChatCount: Int = 0,
    val rematchOfferedByMe: Boolean = false, val rematchOfferFromOpponent: Boolean = false, val opponentLeft: Boolean = false,
    val puzzle: Puzzle? = null, val puzzleStarted: Boolean = false, val puzzleFeedback: PuzzleFeedback = PuzzleFeedback.NONE,
)
