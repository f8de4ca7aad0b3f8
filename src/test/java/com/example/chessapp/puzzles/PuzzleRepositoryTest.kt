/*
 * Loads every puzzle from PuzzleRepository.all and replays its UCI solution on the engine,
 * requiring each move to be legal. A puzzle whose title mentions mate must end in checkmate; any
 * other must end with a capture. next() after the final puzzle must return the first.
 */
package com.example.chessapp.puzzles

import androidx.test.core.app.ApplicationProvider
import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PuzzleRepositoryTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private val puzzles = PuzzleRepository.all(ctx)

    @Test
    fun everySolutionIsLegalAndEndsSolved() {
        assertTrue(puzzles.size >= 5)
        for (p in puzzles) {
            // The player makes the first and the last move.
            assertTrue(p.title, p.solution.size % 2 == 1)
            var board = Board.fromFen(p.fen)
            var captured = false
            for (uci in p.solution) {
                val move = Move.fromUci(uci)
                assertTrue("${p.id} $uci", move in ChessEngine.legalMoves(board))
                // Reassigned on every move, so only the final move decides whether the line ended
                // in a capture.
                captured = board[move!!.to] != null
                board = ChessEngine.makeMove(board, move)
            }
            if ("mate" in p.title.lowercase()) assertEquals(p.title, GameStatus.CHECKMATE, ChessEngine.status(board))
            else assertTrue(p.title, captured)
        }
    }

    @Test
    fun nextWrapsToTheFirst() {
        assertEquals(puzzles[0].id, PuzzleRepository.next(ctx, puzzles.last().id)?.id)
    }
}
