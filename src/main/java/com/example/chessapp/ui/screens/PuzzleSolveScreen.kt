/*
 * Shows the puzzle held in the shared view model's state: title, rating, a prompt for the player's
 * colour, the board, feedback and controls. Moves, progress, hints and promotion all live in
 * GameViewModel. Square taps and buttons call its methods, and the screen redraws from uiState.
 * The only local state is whether the solution is shown and the player's colour, read from the
 * puzzle's FEN. "Next" asks PuzzleRepository for the puzzle after the current id and passes it to
 * onNext.
 */
package com.example.chessapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.example.chessapp.R
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.puzzles.Puzzle
import com.example.chessapp.puzzles.PuzzleRepository
import com.example.chessapp.ui.components.ChessBoardView
import com.example.chessapp.ui.components.GlassButton
import com.example.chessapp.ui.components.GlassOutlinedButton
import com.example.chessapp.ui.components.GlassScaffold
import com.example.chessapp.ui.components.PromotionDialog
import com.example.chessapp.viewmodel.GameViewModel
import com.example.chessapp.viewmodel.PuzzleFeedback

@Composable
fun PuzzleSolveScreen(vm: GameViewModel, onBack: () -> Unit, onNext: (Puzzle) -> Unit) {
    val context = LocalContext.current
    // Each uiState emission recomposes the screen with the new board, feedback and flags.
    val state by vm.uiState.collectAsState()
    val puzzle = state.puzzle
    // The player is the side to move in the puzzle's position, also after moves were played.
    val player = remember(puzzle) { puzzle?.let { Board.fromFen(it.fen).sideToMove } ?: PieceColor.WHITE }
    // A new puzzle starts with its solution hidden again.
    var showSolution by remember(puzzle) { mutableStateOf(false) }

    // ifBlank turns a blank title into null, so the fallback title appears for blank titles as
    // well as a missing puzzle. No onBack is passed, so there is no top back button, and leaving
    // goes through the bottom button.
    GlassScaffold(title = puzzle?.title?.ifBlank { null } ?: stringResource(R.string.puzzle_title_fallback)) {
        if (puzzle != null) {
            Text(stringResource(R.string.puzzle_rating, puzzle.rating), color = Color.White.copy(alpha = 0.7f), style = MaterialTheme.typography.bodyMedium)
        }
        // With no puzzle loaded, player defaults to white, so the white prompt is shown.
        Text(
            stringResource(if (player == PieceColor.WHITE) R.string.puzzle_find_best_white else R.string.puzzle_find_best_black),
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
        )
        // The board comes from the view model's state, not from the puzzle's starting FEN, so it
        // shows the moves played so far.
        val board = state.board
        // The check square is computed for the side to move on the current board. The board is
        // flipped when the player is black. It accepts taps only after start and until SOLVED, so
        // a WRONG move still lets the player try again.
        ChessBoardView(
            board = board,
            selectedSquare = state.selectedSquare,
            legalMoves = state.legalTargetsFromSelected,
            inCheckSquare = if (ChessEngine.isInCheck(board, board.sideToMove)) board.kingSquare(board.sideToMove) else null,
            flipBoard = player == PieceColor.BLACK,
            onSquareClick = vm::onSquareClicked,
            lastMove = state.lastMove,
            interactive = state.puzzleStarted && state.puzzleFeedback != PuzzleFeedback.SOLVED,
        )
        // NONE adds nothing to the column.
        when (state.puzzleFeedback) {
            PuzzleFeedback.WRONG -> Text(stringResource(R.string.puzzle_wrong_move), color = Color(0xFFFF6B6B), style = MaterialTheme.typography.titleMedium)
            PuzzleFeedback.SOLVED -> Text(stringResource(R.string.puzzle_solved), color = Color(0xFF7BE495), style = MaterialTheme.typography.titleMedium)
            PuzzleFeedback.NONE -> Unit
        }
        // Before start, only the prompt and the start button show. After start, restart, hint and
        // show-solution take their place.
        if (!state.puzzleStarted) {
            Text(stringResource(R.string.puzzle_press_start), color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
            GlassButton(vm::beginPuzzle, Modifier.fillMaxWidth()) { Text(stringResource(R.string.puzzle_start), color = Color.White) }
        } else {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                GlassOutlinedButton(vm::restartPuzzle, Modifier.weight(1f)) { Text(stringResource(R.string.puzzle_restart), color = Color.White) }
                GlassOutlinedButton(vm::puzzleHint, Modifier.weight(1f)) { Text(stringResource(R.string.puzzle_hint), color = Color.White) }
            }
            // No control hides the solution again. It is hidden only when puzzle changes, because
            // showSolution is remembered per puzzle.
            GlassOutlinedButton({ showSolution = true }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.puzzle_show_solution), color = Color.White) }
        }
        if (showSolution && puzzle != null) {
            // An empty solution shows the unavailable text. Otherwise the moves follow the prefix,
            // separated by single spaces: two moves give "prefix move1 move2".
            val text = if (puzzle.solution.isEmpty()) stringResource(R.string.puzzle_solution_unavailable)
            else stringResource(R.string.puzzle_solution_prefix) + " " + puzzle.solution.joinToString(" ")
            Text(text, color = Color.White, style = MaterialTheme.typography.bodyMedium)
        }
        if (puzzle != null) {
            // When next returns null, the tap does nothing.
            GlassButton({ PuzzleRepository.next(context, puzzle.id)?.let(onNext) }, Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.puzzle_next), color = Color.White)
            }
        }
        GlassButton(onBack, Modifier.fillMaxWidth(), content = BackToMenuLabel)
    }
    // The promotion dialog is drawn outside the scaffold and stays while pendingPromotion is
    // non-null. Its colour is the side to move, which is the side promoting.
    if (state.pendingPromotion != null) PromotionDialog(state.board.sideToMove, vm::choosePromotion, vm::cancelPromotion)
}
