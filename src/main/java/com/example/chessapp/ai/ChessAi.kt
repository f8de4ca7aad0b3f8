package com.example.chessapp.ai

import com.example.chessapp.engine.Board
import com.example.chessapp.engine.ChessEngine
import com.example.chessapp.engine.GameStatus
import com.example.chessapp.engine.Move
import com.example.chessapp.engine.Piece
import com.example.chessapp.engine.PieceColor
import com.example.chessapp.engine.PieceType
import kotlin.math.abs

enum class AiDifficulty(internal val depth: Int, internal val millis: Long) {
    EASY(1, 1000), MEDIUM(2, 1500), HARD(3, 2000), EXPERT(4, 2500)
}

/** Negamax alpha-beta with captures searched to quiet positions; iterative deepening stops at the level's time cap. */
object ChessAi {
    private const val MATE = 1_000_000
    private val VALUE = intArrayOf(100, 320, 330, 500, 900, 0)

    fun bestMove(board: Board, difficulty: AiDifficulty): Move? {
        val moves = ordered(board, ChessEngine.legalMoves(board))
        if (moves.isEmpty()) return null
        // A mate in one is never missed, whatever the depth.
        moves.firstOrNull { ChessEngine.status(ChessEngine.makeMove(board, it)) == GameStatus.CHECKMATE }?.let { return it }
        val search = Search(System.nanoTime() + difficulty.millis * 1_000_000)
        if (difficulty == AiDifficulty.EASY) {
            // Random among the moves within 40 of the best, so easy games differ and are beatable. The window
            // only needs to tell which moves are that close.
            var best = -MATE
            val scored = moves.map { m ->
                val score = -search.negamax(ChessEngine.makeMove(board, m), 0, 1, -MATE, -(best - 41))
                best = maxOf(best, score)
                m to score
            }
            return scored.filter { it.second >= best - 40 }.random().first
        }
        var best = moves.first()
        var order = moves
        for (depth in 1..difficulty.depth) {
            var alpha = -MATE
            var bestNow = order.first()
            for (m in order) {
                val score = -search.negamax(ChessEngine.makeMove(board, m), depth - 1, 1, -MATE, -alpha)
                if (search.stopped) return best
                if (score > alpha) { alpha = score; bestNow = m }
            }
            best = bestNow
            order = listOf(best) + (order - best)
        }
        return best
    }

    private class Search(val deadline: Long) {
        var stopped = false

        // Below the horizon (depth < 0) only captures and promotions go on, from unchecked moves for speed;
        // at the horizon itself all legal moves are made, so a mate there is still seen.
        fun negamax(board: Board, depth: Int, ply: Int, alphaIn: Int, beta: Int): Int {
            if (stopped || System.nanoTime() > deadline) { stopped = true; return 0 }
            val moves = if (depth < 0) ChessEngine.pseudoMoves(board) else ChessEngine.legalMoves(board)
            if (moves.isEmpty()) return if (ChessEngine.isInCheck(board, board.sideToMove)) ply - MATE else 0
            var alpha = alphaIn
            val quiet = depth <= 0
            if (quiet) {
                val stand = evaluate(board)
                if (stand >= beta) return stand
                if (stand > alpha) alpha = stand
            }
            for (m in ordered(board, if (quiet) moves.filter { gain(board, it) > 0 } else moves)) {
                val next = ChessEngine.makeMove(board, m)
                if (depth < 0 && ChessEngine.isInCheck(next, board.sideToMove)) continue
                val score = -negamax(next, depth - 1, ply + 1, -beta, -alpha)
                if (stopped) return 0
                if (score >= beta) return score
                if (score > alpha) alpha = score
            }
            return alpha
        }
    }

    /** Captures first, most valuable victim by least valuable attacker; 0 for a quiet move. */
    private fun gain(board: Board, m: Move): Int {
        val victim = board[m.to]?.let { VALUE[it.type.ordinal] }
            ?: if (board[m.from]!!.type == PieceType.PAWN && m.from % 8 != m.to % 8) 100 else 0
        val promo = m.promotion?.let { VALUE[it.ordinal] } ?: 0
        return if (victim + promo == 0) 0 else victim * 10 + promo - VALUE[board[m.from]!!.type.ordinal] / 10
    }

    private fun ordered(board: Board, moves: List<Move>) = moves.sortedByDescending { gain(board, it) }

    /** Material plus a small placement bonus, from the side to move's view. */
    private fun evaluate(board: Board): Int {
        var score = 0
        for (s in 0..63) {
            val p = board[s] ?: continue
            val v = VALUE[p.type.ordinal] + placement(p, s)
            score += if (p.color == board.sideToMove) v else -v
        }
        return score
    }

    private fun placement(p: Piece, s: Int): Int {
        val f = s % 8
        val r = if (p.color == PieceColor.WHITE) s / 8 else 7 - s / 8
        val centre = 7 - (abs(2 * f - 7) + abs(2 * r - 7)) / 2 // 6 in the middle, 0 in a corner
        return when (p.type) {
            PieceType.PAWN -> r * 5 + if (f in 3..4) r * 5 else 0
            PieceType.KNIGHT, PieceType.BISHOP -> centre * 5
            PieceType.ROOK -> if (r == 6) 15 else 0
            PieceType.QUEEN -> centre * 2
            PieceType.KING -> -r * 10
        }
    }
}
