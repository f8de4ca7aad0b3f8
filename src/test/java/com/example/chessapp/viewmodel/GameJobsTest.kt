/*
 * Drives MainActivity through its Compose UI to check four game flows end to end: a quick game
 * against the AI, pass-and-play on one device, a puzzle, and pawn promotion. Each test taps menu
 * entries found by their string resources, plays moves by clicking board squares tagged by index,
 * then checks the visible text and the state held by the activity's GameViewModel. Squares are
 * numbered from 0 at a1 along each rank, so 12 is e2 and 28 is e4.
 */
package com.example.chessapp.viewmodel

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.chessapp.MainActivity
import com.example.chessapp.R
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GameJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    private fun tap(id: Int) = rule.onNodeWithText(str(id)).performScrollTo().performClick()
    private fun shows(id: Int, vararg args: Any) = rule.onNodeWithText(str(id, *args)).assertExists()
    /**
     * Asks the activity's ViewModelProvider, so it returns the same GameViewModel instance the
     * screens use rather than a new one.
     */
    private fun vm() = ViewModelProvider(rule.activity)[GameViewModel::class.java]
    private fun square(idx: Int) = rule.onNodeWithTag("sq$idx").performScrollTo()
    /**
     * A move is two clicks: the first selects the piece, the second picks the target square.
     */
    private fun move(from: Int, to: Int) { square(from).performClick(); square(to).performClick() }

    @Test fun quickGameTheAiAnswersAndContinueReopensIt() {
        tap(R.string.quick_game_title)
        move(12, 28)
        // The AI answers off the test thread. Once White is to move again its reply has landed,
        // and the last move must then be the AI's own rather than e2-e4.
        rule.waitUntil(20_000) { vm().uiState.value.board.sideToMove == PieceColor.WHITE }
        assertNotEquals(Move(12, 28), vm().uiState.value.lastMove)
        shows(R.string.your_turn)
        tap(R.string.exit)
        tap(R.string.continue_game_title)
        // After leaving and continuing, White's pawn must still stand on e4, which shows the game
        // was restored.
        square(28).assert(hasText("♙"))
    }

    @Test fun passAndPlayNamesTheSideToMoveUntilMate() {
        tap(R.string.mode_online_title)
        tap(R.string.vsplayer_same_device)
        tap(R.string.start_game)
        // Fool's mate: both colours move on the one device.
        move(13, 21)
        shows(R.string.turn_black)
        move(52, 36)
        shows(R.string.turn_white)
        // As indices this is f3, e5, g4 and then Qh4, which mates, so Black must be named the
        // winner.
        move(14, 30)
        move(59, 31)
        assertEquals(GameStatus.CHECKMATE, vm().uiState.value.status)
        shows(R.string.checkmate_winner, str(R.string.color_black))
    }

    @Test fun puzzleTellsAWrongMoveThenSolved() {
        tap(R.string.puzzles_title)
        tap(R.string.puzzle_start)
        move(0, 16)
        shows(R.string.puzzle_wrong_move)
        // This second try again starts from square 0, so the wrong move must have left the piece
        // where it stood.
        move(0, 56)
        shows(R.string.puzzle_solved)
    }

    @Test fun promotionIsPickedInTheDialog() {
        tap(R.string.mode_online_title)
        tap(R.string.vsplayer_same_device)
        tap(R.string.start_game)
        // a4 b5 axb5 a6 bxa6 Bb7 axb7 Nf6 bxa8
        listOf(8 to 24, 49 to 33, 24 to 33, 48 to 40, 33 to 40, 58 to 49, 40 to 49, 62 to 45, 49 to 56).forEach { move(it.first, it.second) }
        // The board itself also shows white knights, so the match is limited to nodes inside the
        // promotion dialog.
        rule.onNode(hasText("♘") and hasAnyAncestor(isDialog())).performClick()
        // The pawn on b7 captured onto a8, square 56, which must now hold a white knight.
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), vm().uiState.value.board[56])
        shows(R.string.turn_black)
    }
}
