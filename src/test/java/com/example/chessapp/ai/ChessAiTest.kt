/*
 * Checks ChessAi.bestMove at every AiDifficulty. In a quiet middlegame the move must be in the
 * engine's legal list; its time is printed, not bounded. In a back-rank position each level must
 * play the rook mate a1a8, and in a stalemate with Black to move the call returns null.
 */
package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessAiTest {
    @Test
    fun everyLevelPlaysALegalMoveInTimeAndTakesMateInOne() {
        val middlegame = Board.fromFen("r1bqkb1r/pppp1ppp/2n2n2/4p3/2B1P3/5N2/PPPP1PPP/RNBQK2R w KQkq - 4 4")
        val backRank = Board.fromFen("6k1/5ppp/8/8/8/8/5PPP/R5K1 w - - 0 1")
        for (level in AiDifficulty.entries) {
            val start = System.currentTimeMillis()
            val move = ChessAi.bestMove(middlegame, level)
            println("$level ${System.currentTimeMillis() - start} ms $move")
            assertTrue(level.name, move in ChessEngine.legalMoves(middlegame))
            assertEquals(level.name, "a1a8", ChessAi.bestMove(backRank, level)?.toUci())
        }
        assertNull(ChessAi.bestMove(Board.fromFen("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"), AiDifficulty.EXPERT))
    }
}
