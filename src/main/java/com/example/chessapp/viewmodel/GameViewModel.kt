/*
 * Runs the game behind every game screen and publishes it as one GameUiState through a StateFlow.
 * A tap goes to onSquareClicked and then to play, which branches by mode. Puzzles check the move
 * against the solution. Network games apply the move and send it as UCI. Other modes apply the
 * move and let the AI reply in a background coroutine. A ChessClock and a ticker coroutine run
 * beside each game, and endGame freezes both once the status leaves ONGOING. Each new game, puzzle
 * or connection first tears down the previous transport, jobs and clock.
 */
package com.example.chessapp.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.chessapp.ai.AiDifficulty
import com.example.chessapp.ai.ChessAi
import com.example.chessapp.clock.ChessClock
import com.example.chessapp.clock.TimeControl
import com.example.chessapp.data.FriendEntry
import com.example.chessapp.data.FriendsStore
import com.example.chessapp.data.ProfileStore
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import com.example.chessapp.network.ConnectionState
import com.example.chessapp.network.ConnectionTransport
import com.example.chessapp.network.GameMessage
import com.example.chessapp.network.LanTransport
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.security.DeviceKeys
import com.example.chessapp.security.KnownPeers
import com.example.chessapp.stats.Stats
import java.security.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One game at a time, shared by every screen: vs AI, pass-and-play, network play and puzzles. */
class GameViewModel : ViewModel() {
    /**
     * Every write replaces the whole snapshot with a copy of the current one. The coroutines here
     * run on viewModelScope's main dispatcher, so their read-then-write steps do not interleave
     * with UI calls.
     */
    internal val _uiState = MutableStateFlow(GameUiState())
    val uiState: StateFlow<GameUiState> = _uiState

    /**
     * Set by the first init call; later calls return early.
     */
    internal var appContext: Context? = null
    internal var ephemeralKeys: KeyPair? = null
    /**
     * Null until init runs; until then onProfile drops every profile.
     */
    internal var knownPeers: KnownPeers? = null
    // userId of the opponent whose profile arrived on this connection, null before that.
    internal var sessionAuth: String? = null
    /**
     * startClock replaces this and stopGame nulls it. onProfile starts a clock only while it is
     * null.
     */
    internal var clock: ChessClock? = null

    /**
     * Kept from the last start, so rematches and a late network clock start can reuse it.
     */
    private var timeControl = TimeControl.NO_LIMIT
    private var difficulty = AiDifficulty.MEDIUM
    /**
     * Non-null only during a network game. leaveNetworkGame clears it first, so a second call
     * returns at once.
     */
    private var transport: ConnectionTransport? = null
    private var tickerJob: Job? = null
    private var aiJob: Job? = null
    /**
     * Collectors for the current transport; endNetworkSession cancels and clears all of them.
     */
    private val networkJobs = mutableListOf<Job>()
    // Solution moves already played in the current puzzle.
    private var puzzleStep = 0

    /**
     * Only the application context is kept, so nothing stored here refers to an activity.
     */
    fun init(ctx: Context) {
        if (appContext != null) return
        val app = ctx.applicationContext
        appContext = app
        ProfileStore.init(app)
        FriendsStore.init(app)
        Stats.init(app)
        knownPeers = KnownPeers(app)
    }

    fun startVsAi(difficulty: AiDifficulty, color: PieceColor, tc: TimeControl) {
        this.difficulty = difficulty
        newGame(GameUiState(mode = GameMode.VS_AI, myColor = color, gameStarted = true), tc)
        // The AI opens when the player is black.
        aiMoveIfDue()
    }

    /**
     * In this mode mayMove lets either side move and resign uses sideToMove, so orientation is
     * stored in myColor but the shown logic never uses it to decide a move.
     */
    fun startVsPlayerLocal(tc: TimeControl, orientation: PieceColor) =
        newGame(GameUiState(mode = GameMode.VS_PLAYER_LOCAL, myColor = orientation, gameStarted = true), tc)

    /**
     * Reuses the stored difficulty and time control and the previous colour, falling back to
     * white. It does nothing outside VS_AI.
     */
    fun rematchVsAi() {
        val s = _uiState.value
        if (s.mode == GameMode.VS_AI) startVsAi(difficulty, s.myColor ?: PieceColor.WHITE, timeControl)
    }

    /**
     * Order matters. The old session stops before the new state is published, and the clock starts
     * after it, because startClock reads sideToMove from the new board.
     */
    private fun newGame(state: GameUiState, tc: TimeControl) {
        leaveNetworkGame()
        stopGame()
        _uiState.value = state
        startClock(tc)
    }

    /**
     * Leaves _uiState untouched; the caller must replace it.
     */
    private fun stopGame() {
        aiJob?.cancel()
        tickerJob?.cancel()
        clock?.stop()
        clock = null
    }

    // The clock runs for the side to move from the start; the ticker ends the game when one runs out.
    private fun startClock(tc: TimeControl) {
        timeControl = tc
        tickerJob?.cancel()
        val c = ChessClock(tc).also { clock = it }
        c.start(_uiState.value.board.sideToMove)
        // Polls every 150 ms, so the shown time can lag by that much. The loop exits by itself on
        // the next pass after any code sets a status other than ONGOING.
        tickerJob = viewModelScope.launch {
            while (_uiState.value.status == GameStatus.ONGOING) {
                val out = c.timedOutSide()
                _uiState.value = _uiState.value.copy(clockState = c.state())
                if (out != null) {
                    endGame(_uiState.value.copy(status = GameStatus.TIMEOUT, timedOutSide = out))
                    break
                }
                delay(150)
            }
        }
    }

    /**
     * Clears selection and promotion so no move input survives the end. The stopped clock's
     * reading replaces clockState, or the given one is kept when there is no clock.
     */
    private fun endGame(state: GameUiState) {
        aiJob?.cancel()
        clock?.stop()
        _uiState.value = state.copy(clockState = clock?.state() ?: state.clockState, aiThinking = false,
            selectedSquare = null, legalTargetsFromSelected = emptyList(), pendingPromotion = null)
    }

    /**
     * A tap either plays a move (when it hits a target of the selected piece), selects a piece of
     * the side to move, or clears the selection. Tapping another own piece reselects it, because
     * its square is not in the target list.
     */
    fun onSquareClicked(idx: Int) {
        val s = _uiState.value
        // A pending promotion blocks taps until choosePromotion or cancelPromotion clears it.
        if (s.status != GameStatus.ONGOING || s.pendingPromotion != null || !mayMove(s)) return
        val from = s.selectedSquare
        if (from != null && idx in s.legalTargetsFromSelected) {
            val moves = ChessEngine.legalMovesFrom(s.board, from).filter { it.to == idx }
            // A promotion comes as four moves; the dialog picks one.
            if (moves.size > 1) _uiState.value = s.copy(pendingPromotion = Move(from, idx)) else play(moves.first())
            return
        }
        val piece = s.board[idx]
        // Checks sideToMove, not myColor; mayMove has already checked whose turn it is.
        _uiState.value = if (piece != null && piece.color == s.board.sideToMove) {
            s.copy(selectedSquare = idx, legalTargetsFromSelected = ChessEngine.legalMovesFrom(s.board, idx).map { it.to })
        } else {
            s.copy(selectedSquare = null, legalTargetsFromSelected = emptyList())
        }
    }

    private fun mayMove(s: GameUiState): Boolean = when (s.mode) {
        GameMode.VS_PLAYER_LOCAL -> true
        // aiThinking blocks the human for as long as the AI coroutine runs.
        GameMode.VS_AI -> !s.aiThinking && s.board.sideToMove == s.myColor
        GameMode.VS_PLAYER_NETWORK -> s.handshake == HandshakeState.PLAYING && s.board.sideToMove == s.myColor
        GameMode.PUZZLE -> s.puzzleStarted && s.puzzleFeedback != PuzzleFeedback.SOLVED && s.board.sideToMove == s.myColor
        null -> false
    }

    /**
     * pendingPromotion holds only from and to; the chosen type is added here and the move is
     * played like any other.
     */
    fun choosePromotion(type: PieceType) {
        val pending = _uiState.value.pendingPromotion ?: return
        play(pending.copy(promotion = type))
    }

    fun cancelPromotion() {
        _uiState.value = _uiState.value.copy(pendingPromotion = null, selectedSquare = null, legalTargetsFromSelected = emptyList())
    }

    private fun play(move: Move) {
        when (_uiState.value.mode) {
            GameMode.PUZZLE -> playPuzzleMove(move)
            // The move is applied locally before it is sent, and no AI reply is tried in a network
            // game.
            GameMode.VS_PLAYER_NETWORK -> { applyMove(move); transport?.send(GameMessage.MoveMsg(move.toUci())) }
            else -> { applyMove(move); aiMoveIfDue() }
        }
    }

    /**
     * The clock switches using the side that moved, read from the board before the move. A
     * finished game goes to endGame instead, so the clock stops rather than switching.
     */
    private fun applyMove(move: Move) {
        val s = _uiState.value
        val board = ChessEngine.makeMove(s.board, move)
        val status = ChessEngine.status(board)
        val moved = s.copy(board = board, lastMove = move, status = status, selectedSquare = null,
            legalTargetsFromSelected = emptyList(), pendingPromotion = null)
        if (status != GameStatus.ONGOING) return endGame(moved)
        clock?.switchAfterMove(s.board.sideToMove)
        _uiState.value = moved.copy(clockState = clock?.state() ?: s.clockState)
    }

    private fun aiMoveIfDue() {
        val s = _uiState.value
        if (s.mode != GameMode.VS_AI || s.status != GameStatus.ONGOING || s.board.sideToMove == s.myColor) return
        // aiThinking is set before the launch so mayMove refuses taps at once.
        _uiState.value = s.copy(aiThinking = true)
        val board = s.board
        val level = difficulty
        aiJob = viewModelScope.launch {
            // The search runs on Dispatchers.Default. board and level were copied into locals
            // first, so later changes to state or difficulty do not reach it.
            val move = withContext(Dispatchers.Default) { ChessAi.bestMove(board, level) }
            val now = _uiState.value
            // A reference check drops a stale result. If a new game or restart replaced the board
            // while the AI was thinking, now.board is another object and the move is thrown away.
            // This check comes on top of the aiJob cancellation.
            if (now.board !== board || now.status != GameStatus.ONGOING) return@launch
            _uiState.value = now.copy(aiThinking = false)
            // A null move leaves the position as it is, with aiThinking cleared.
            if (move != null) applyMove(move)
        }
    }

    /**
     * Over the network the local player always resigns; otherwise the side to move does. For
     * example, in pass-and-play with black to move, black is recorded.
     */
    fun resign() {
        val s = _uiState.value
        if (s.status != GameStatus.ONGOING || s.mode == null) return
        val network = s.mode == GameMode.VS_PLAYER_NETWORK
        if (network) transport?.send(GameMessage.Resign)
        endGame(s.copy(status = GameStatus.RESIGNATION, resignedSide = if (network) s.myColor else s.board.sideToMove))
    }

    // --- Puzzles ---

    fun startPuzzle(puzzle: Puzzle) {
        // The puzzle loads unstarted, so mayMove refuses moves until beginPuzzle.
        Stats.setLastPuzzleId(puzzle.id)
        loadPuzzle(puzzle, started = false)
    }

    fun beginPuzzle() {
        _uiState.value = _uiState.value.copy(puzzleStarted = true)
    }

    fun restartPuzzle() {
        _uiState.value.puzzle?.let { loadPuzzle(it, started = true) }
    }

    /**
     * The player always takes the side to move in the FEN. A fresh GameUiState wipes every field
     * of the previous game, including the chat and network flags.
     */
    private fun loadPuzzle(puzzle: Puzzle, started: Boolean) {
        leaveNetworkGame()
        stopGame()
        puzzleStep = 0
        val board = Board.fromFen(puzzle.fen)
        _uiState.value = GameUiState(board = board, mode = GameMode.PUZZLE, myColor = board.sideToMove,
            puzzle = puzzle, puzzleStarted = started)
    }

    fun puzzleHint() {
        val s = _uiState.value
        // Selects only the from-square of the next solution move, so every legal target from that
        // square is shown, not just the answer. Does nothing once the solution is used up or while
        // mayMove refuses.
        val expected = s.puzzle?.solution?.getOrNull(puzzleStep)?.let { Move.fromUci(it) } ?: return
        if (!mayMove(s)) return
        _uiState.value = s.copy(selectedSquare = expected.from,
            legalTargetsFromSelected = ChessEngine.legalMovesFrom(s.board, expected.from).map { it.to })
    }

    /**
     * Example: with four solution moves and puzzleStep 0, a correct move makes the step 1, the
     * scripted reply at index 1 is played, and the step becomes 2. The next correct move and reply
     * bring it to 4, which counts as solved.
     */
    private fun playPuzzleMove(move: Move) {
        val s = _uiState.value
        val solution = s.puzzle?.solution ?: return
        var board = ChessEngine.makeMove(s.board, move)
        val cleared = s.copy(selectedSquare = null, legalTargetsFromSelected = emptyList(), pendingPromotion = null)
        // Any mate solves it too: a mate in one can have more than one answer.
        if (move != Move.fromUci(solution[puzzleStep]) && ChessEngine.status(board) != GameStatus.CHECKMATE) {
            // A wrong move is never applied: the board stays, only the selection clears, and WRONG
            // is shown.
            _uiState.value = cleared.copy(puzzleFeedback = PuzzleFeedback.WRONG)
            return
        }
        var last = move
        puzzleStep++
        val reply = solution.getOrNull(puzzleStep)?.let { Move.fromUci(it) }
        // The reply is skipped once the position is over, so a mating move ends the puzzle even if
        // the solution lists more moves.
        if (reply != null && ChessEngine.status(board) == GameStatus.ONGOING) {
            board = ChessEngine.makeMove(board, reply)
            last = reply
            puzzleStep++
        }
        val status = ChessEngine.status(board)
        val solved = puzzleStep >= solution.size || status != GameStatus.ONGOING
        _uiState.value = cleared.copy(board = board, lastMove = last, status = status,
            puzzleFeedback = if (solved) PuzzleFeedback.SOLVED else PuzzleFeedback.NONE)
    }

    // --- Network play ---

    fun startVsPlayerNetwork(transport: ConnectionTransport, color: PieceColor, tc: TimeControl, isHost: Boolean, address: String? = null) {
        // Clears sessionAuth so a profile from the previous connection does not carry over.
        leaveNetworkGame()
        stopGame()
        this.transport = transport
        timeControl = tc
        sessionAuth = null
        ephemeralKeys = DeviceKeys.generateEphemeral()
        // There is no clock yet and gameStarted stays false. onProfile starts both once the
        // opponent's profile arrives.
        _uiState.value = GameUiState(mode = GameMode.VS_PLAYER_NETWORK, myColor = color,
            activeTransport = transport.type, connectionState = ConnectionState.CONNECTING)
        // Subscribed before connecting, so the opponent's first message is not missed.
        networkJobs += viewModelScope.launch { transport.incoming.collect { onMessage(it) } }
        if (isHost) transport.host() else transport.connect(address ?: "")
        networkJobs += viewModelScope.launch {
            // A fresh transport reports DISCONNECTED until host or connect takes effect.
            transport.state.dropWhile { it == ConnectionState.DISCONNECTED }
                .collect(ConnectionStateCollector(this@GameViewModel, transport))
        }
        // Only a LAN host runs this third job; it is cancelled along with the others.
        if (isHost && transport is LanTransport) {
            networkJobs += viewModelScope.launch { awaitManualHostAddress(transport, this@GameViewModel) }
        }
    }

    /**
     * Each message is checked against the current state. Moves are taken only on the opponent's
     * turn and only if legal here. Draw offers and resignations count only while the game is
     * ongoing, and rematch offers only after it ends. Anything else is dropped without a reply.
     */
    internal fun onMessage(m: GameMessage) {
        val s = _uiState.value
        val ongoing = s.status == GameStatus.ONGOING
        when (m) {
            is GameMessage.ProfileMsg -> onProfile(m)
            is GameMessage.MoveMsg -> {
                val move = Move.fromUci(m.uci)
                // A move that fails to parse, arrives on our turn or is illegal on this board is
                // ignored, so a bad message never changes the board.
                if (ongoing && s.board.sideToMove != s.myColor && move != null && move in ChessEngine.legalMoves(s.board)) {
                    applyMove(move)
                }
            }
            GameMessage.DrawOffer -> if (ongoing) _uiState.value = s.copy(drawOfferFromOpponent = true)
            is GameMessage.DrawAnswer -> {
                val answered = s.copy(drawOfferSentByMe = false)
                // The draw ends the game only if we had offered one and play is still on;
                // otherwise the answer just clears our offer flag.
                if (m.accepted && ongoing && s.drawOfferSentByMe) endGame(answered.copy(status = GameStatus.DRAW_AGREEMENT))
                else _uiState.value = answered
            }
            // The opponent resigned, so the loser recorded is the opposite of myColor.
            GameMessage.Resign -> if (ongoing) endGame(s.copy(status = GameStatus.RESIGNATION, resignedSide = s.myColor?.opposite()))
            is GameMessage.ChatText -> received(ChatMessage(fromMe = false, text = m.text))
            is GameMessage.ChatImage -> received(ChatMessage(fromMe = false, imageBase64 = m.base64))
            GameMessage.RematchOffer -> if (!ongoing) _uiState.value = s.copy(rematchOfferFromOpponent = true)
            is GameMessage.RematchAnswer -> {
                // An acceptance without an open offer from us is treated as a refusal.
                if (m.accepted && s.rematchOfferedByMe) restartNetworkGame()
                else _uiState.value = s.copy(rematchOfferedByMe = false)
            }
            GameMessage.Leave -> {
                // The clock stops but the transport stays until leaveNetworkGame.
                clock?.stop()
                _uiState.value = s.copy(opponentLeft = true, rematchOfferFromOpponent = false)
            }
        }
    }

    /**
     * Verifies the signature over the profile fields, then compares the signing key with the one
     * stored for this userId. A valid signature from an unknown id remembers the key, shows its
     * fingerprint and saves the friend. A valid signature from a key that differs from the stored
     * one marks the opponent untrusted. A bad signature marks them unverified, saves nothing and
     * does not remember the key. In every case the handshake moves to PLAYING.
     */
    private fun onProfile(m: GameMessage.ProfileMsg) {
        val peers = knownPeers ?: return
        val payload = peers.profilePayload(m.userId, m.name, m.elo, m.avatarBase64, m.backgroundBase64, m.ephemeralPublicKey)
        val signed = DeviceKeys.verify(m.devicePublicKey, payload, m.profileSignature)
        val stored = peers.publicKeyOf(m.userId)
        // A known player showing another key is someone else using that id.
        val untrusted = signed && stored != null && stored != m.devicePublicKey
        val firstMeeting = signed && stored == null
        if (firstMeeting) peers.remember(m.userId, m.devicePublicKey)
        val opponent = FriendEntry(m.userId, m.name, m.elo, m.avatarBase64)
        // Only a verified player is saved, so an impostor can't overwrite a friend.
        if (signed && !untrusted) FriendsStore.upsert(opponent)
        sessionAuth = m.userId
        _uiState.value = _uiState.value.copy(handshake = HandshakeState.PLAYING, gameStarted = true, opponentProfile = opponent,
            opponentUnverified = !signed, opponentUntrusted = untrusted,
            newPeerFingerprint = if (firstMeeting) DeviceKeys.fingerprintOf(m.devicePublicKey) else null)
        // Starting only when no clock exists keeps a repeated profile message from resetting the
        // time.
        if (clock == null) startClock(timeControl)
    }

    /**
     * Every incoming message raises the unread count until markChatRead sets it to zero.
     */
    private fun received(message: ChatMessage) {
        val s = _uiState.value
        _uiState.value = s.copy(chatMessages = s.chatMessages + message, unreadChatCount = s.unreadChatCount + 1)
    }

    /**
     * Without a transport nothing is sent or shown. Our own messages never raise the unread count.
     */
    private fun sent(message: GameMessage, chat: ChatMessage) {
        val t = transport ?: return
        t.send(message)
        _uiState.value = _uiState.value.let { it.copy(chatMessages = it.chatMessages + chat) }
    }

    fun sendChatMessage(text: String) {
        // Blank text is dropped; other text is sent as typed, without trimming.
        if (text.isNotBlank()) sent(GameMessage.ChatText(text), ChatMessage(fromMe = true, text = text))
    }

    fun sendChatImage(base64: String) = sent(GameMessage.ChatImage(base64), ChatMessage(fromMe = true, imageBase64 = base64))

    fun markChatRead() {
        _uiState.value = _uiState.value.copy(unreadChatCount = 0)
    }

    fun offerDraw() {
        val s = _uiState.value
        val t = transport ?: return
        // A second offer is refused while one is pending; the flag clears when a DrawAnswer
        // arrives.
        if (s.status != GameStatus.ONGOING || s.drawOfferSentByMe) return
        t.send(GameMessage.DrawOffer)
        _uiState.value = s.copy(drawOfferSentByMe = true)
    }

    fun respondToDrawOffer(accept: Boolean) {
        val s = _uiState.value
        if (!s.drawOfferFromOpponent) return
        transport?.send(GameMessage.DrawAnswer(accept))
        val answered = s.copy(drawOfferFromOpponent = false)
        // The answer is sent even when the game has already ended, but only an acceptance during
        // play ends the game.
        if (accept && s.status == GameStatus.ONGOING) endGame(answered.copy(status = GameStatus.DRAW_AGREEMENT))
        else _uiState.value = answered
    }

    fun offerRematch() {
        val t = transport ?: return
        t.send(GameMessage.RematchOffer)
        _uiState.value = _uiState.value.copy(rematchOfferedByMe = true)
    }

    fun acceptRematch() {
        // Works only on an open offer; declineRematch has no such check.
        if (!_uiState.value.rematchOfferFromOpponent) return
        transport?.send(GameMessage.RematchAnswer(true))
        restartNetworkGame()
    }

    fun declineRematch() {
        transport?.send(GameMessage.RematchAnswer(false))
        _uiState.value = _uiState.value.copy(rematchOfferFromOpponent = false)
    }

    // A rematch keeps the connection, the opponent, the chat and the colours.
    private fun restartNetworkGame() {
        // startClock cancels the old ticker and starts a new clock for the side to move on the
        // fresh board.
        _uiState.value = _uiState.value.copy(board = Board.initial(), selectedSquare = null, legalTargetsFromSelected = emptyList(),
            lastMove = null, pendingPromotion = null, status = GameStatus.ONGOING, timedOutSide = null, resignedSide = null,
            drawOfferSentByMe = false, drawOfferFromOpponent = false, rematchOfferedByMe = false, rematchOfferFromOpponent = false)
        startClock(timeControl)
    }

    /**
     * The transport field is cleared first, so calls during teardown see none. Leave is sent
     * before the jobs stop and the transport shuts down.
     */
    fun leaveNetworkGame() {
        val t = transport ?: return
        transport = null
        t.send(GameMessage.Leave)
        endNetworkSession()
        t.shutdown()
        _uiState.value = _uiState.value.copy(connectionState = ConnectionState.DISCONNECTED, handshake = HandshakeState.DISCONNECTED)
    }

    // The state stays as it is, so the screen can still show the result and the banners.
    fun endNetworkSession() {
        // Unlike leaveNetworkGame, it neither sends Leave nor shuts the transport down, and it
        // leaves transport set.
        clock?.stop()
        tickerJob?.cancel()
        networkJobs.forEach { it.cancel() }
        networkJobs.clear()
    }

    override fun onCleared() {
        // The opponent gets Leave before the jobs and the clock stop.
        leaveNetworkGame()
        stopGame()
    }
}
