/*
 * Exercises ChessEngine's rules through FEN positions and UCI strings: castling, en passant,
 * promotion, mate, stalemate and the three kinds of draw. Squares are indexed from a1 = 0 across
 * to h1 = 7 and up to h8 = 63, as the index asserts show.
 */
package com.example.chessapp.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ChessEngineTest {
    /**
     * Plays each UCI move in turn and asserts it was legal on the board before it; the !! makes a
     * malformed string fail at once.
     */
    private fun play(board: Board, vararg uci: String) =
        uci.fold(board) { b, m -> ChessEngine.makeMove(b, Move.fromUci(m)!!).also { assertTrue(m, Move.fromUci(m) in ChessEngine.legalMoves(b)) } }

    private fun ucis(fen: String) = ChessEngine.legalMoves(Board.fromFen(fen)).map { it.toUci() }

    private fun status(fen: String) = ChessEngine.status(Board.fromFen(fen))

    @Test
    fun castlingNeedsRightsAndSafeKingPath() {
        val both = Board.fromFen("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1")
        val castled = play(both, "e1g1")
        assertEquals(Piece(PieceType.ROOK, PieceColor.WHITE), castled[5])
        assertEquals(null, castled[7])
        // Only the king's own squares must be safe. The rook on b8 attacks b1, which only the rook
        // crosses, so queenside castling stays legal.
        assertTrue(ucis("1r2k3/8/8/8/8/8/8/R3K2R w KQ - 0 1").containsAll(listOf("e1g1", "e1c1"))) // b1 may be attacked
        assertFalse("out of check", ucis("4r1k1/8/8/8/8/8/8/R3K2R w KQ - 0 1").any { it == "e1g1" || it == "e1c1" })
        assertEquals("through f1", listOf("e1c1"), ucis("5rk1/8/8/8/8/8/8/R3K2R w KQ - 0 1").filter { it == "e1g1" || it == "e1c1" })
        assertEquals("into g1", listOf("e1c1"), ucis("6rk/8/8/8/8/8/8/R3K2R w KQ - 0 1").filter { it == "e1g1" || it == "e1c1" })
        // The h1 rook leaves and comes back, so the kingside right is lost for good even though
        // every piece stands where it began; the queenside right stays.
        val rookBack = play(both, "h1h2", "a8a7", "h2h1", "a7a8")
        assertEquals(listOf("e1c1"), ChessEngine.legalMovesFrom(rookBack, 4).map { it.toUci() }.filter { it == "e1g1" || it == "e1c1" })
    }

    @Test
    fun enPassantOnlyRightAfterTheDoubleStep() {
        // d7d5 puts Black's pawn beside the e5 pawn. e5d6 must empty d5 (index 35) and land on d6
        // (index 43).
        val pushed = play(Board.fromFen("4k3/3p4/8/4P3/8/8/8/4K3 b - - 0 1"), "d7d5")
        val taken = play(pushed, "e5d6")
        assertEquals(null, taken[35])
        assertEquals(Piece(PieceType.PAWN, PieceColor.WHITE), taken[43])
        val later = play(pushed, "e1e2", "e8e7")
        // Move(36, 43) is e5 to d6; after one move by each side that capture is no longer offered.
        assertFalse(Move(36, 43) in ChessEngine.legalMoves(later))
    }

    @Test
    fun promotionGivesFourMovesAndPlacesThePiece() {
        val board = Board.fromFen("8/P6k/8/8/8/8/8/K7 w - - 0 1")
        assertEquals(setOf("a7a8q", "a7a8r", "a7a8b", "a7a8n"), ChessEngine.legalMovesFrom(board, 48).map { it.toUci() }.toSet())
        assertEquals(Piece(PieceType.KNIGHT, PieceColor.WHITE), play(board, "a7a8n")[56])
        assertEquals(null, Move.fromUci("a7a8k"))
    }

    @Test
    fun mateAndStalemate() {
        val fools = play(Board.initial(), "f2f3", "e7e5", "g2g4", "d8h4")
        assertTrue(ChessEngine.isInCheck(fools, PieceColor.WHITE))
        assertEquals(GameStatus.CHECKMATE, ChessEngine.status(fools))
        assertEquals(GameStatus.STALEMATE, status("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1"))
    }

    @Test
    fun drawsByRepetitionAndFiftyMoves() {
        val shuffle = arrayOf("g1f3", "g8f6", "f3g1", "f6g8")
        val twice = play(Board.initial(), *shuffle)
        assertEquals(GameStatus.ONGOING, ChessEngine.status(twice))
        assertEquals(GameStatus.DRAW_REPETITION, ChessEngine.status(play(twice, *shuffle)))
        // The halfmove counter stands at 99, so one rook move that is neither a pawn move nor a
        // capture reaches 100 and the fifty-move draw.
        val ninetyNine = Board.fromFen("4k3/8/8/8/8/8/8/R3K3 w - - 99 80")
        assertEquals(GameStatus.ONGOING, ChessEngine.status(ninetyNine))
        assertEquals(GameStatus.DRAW_50_MOVES, ChessEngine.status(play(ninetyNine, "a1a2")))
    }

    @Test
    fun insufficientMaterial() {
        for (fen in listOf("4k3/8/8/8/8/8/8/4K3", "4k3/8/8/8/8/8/8/2N1K3", "2b1k3/8/8/8/8/8/8/4KB2")) {
            assertEquals(fen, GameStatus.DRAW_MATERIAL, status("$fen w - - 0 1"))
        }
        assertEquals(GameStatus.ONGOING, status("3bk3/8/8/8/8/8/8/4KB2 w - - 0 1")) // opposite-coloured bishops
        assertEquals(GameStatus.ONGOING, status("4k3/8/8/8/8/8/4P3/4K3 w - - 0 1"))
    }
}
