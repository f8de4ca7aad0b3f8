/*
 * Generates moves, applies them and judges the game's state on immutable Boards. Squares run 0 to
 * 63 with file s % 8 and rank s / 8, so 0 is a1 and 63 is h8. pseudoMoves lists candidate moves
 * piece by piece, and legalMoves keeps those after which makeMove's new board doesn't leave the
 * mover attacked. status builds on legalMoves, the halfmove clock and the chain of previous
 * boards.
 */
package com.example.chessapp.engine

import com.example.chessapp.engine.PieceType.*
import kotlin.math.abs

object ChessEngine {
    /**
     * Each pair is a file step and a rank step.
     */
    private val KNIGHT_STEPS = listOf(1 to 2, 2 to 1, 2 to -1, 1 to -2, -1 to -2, -2 to -1, -2 to 1, -1 to 2)
    private val DIAGONAL = listOf(1 to 1, 1 to -1, -1 to 1, -1 to -1)
    private val STRAIGHT = listOf(1 to 0, -1 to 0, 0 to 1, 0 to -1)
    private val ALL = DIAGONAL + STRAIGHT

    // Castling rights kept when a move touches a square: king or rook moved, or a rook captured.
    private val KEEP = mapOf(0 to 15 - 2, 4 to 15 - 3, 7 to 15 - 1, 56 to 15 - 8, 60 to 15 - 12, 63 to 15 - 4)

    /** Square reached from [s] by the step, or -1 off the board. */
    private fun step(s: Int, df: Int, dr: Int): Int {
        // The file is range-checked before the rank is combined, so stepping east from h1 (7)
        // gives -1 instead of wrapping to a2.
        val f = s % 8 + df
        val r = s / 8 + dr
        return if (f in 0..7 && r in 0..7) r * 8 + f else -1
    }

    /**
     * Every candidate is played on a copied board and checked, so this costs one makeMove and one
     * attack test per move.
     */
    fun legalMoves(board: Board): List<Move> =
        pseudoMoves(board).filter { !isInCheck(makeMove(board, it), board.sideToMove) }

    fun legalMovesFrom(board: Board, square: Int): List<Move> = legalMoves(board).filter { it.from == square }

    fun isInCheck(board: Board, color: PieceColor): Boolean = attacked(board, board.kingSquare(color), color.opposite())

    /** Whether [by] attacks square [s]. */
    private fun attacked(board: Board, s: Int, by: PieceColor): Boolean {
        // A missing king (-1 from kingSquare) counts as not attacked.
        if (s < 0) return false
        fun isAt(t: Int, vararg types: PieceType) = t >= 0 && board[t]?.let { it.color == by && it.type in types } == true
        // A pawn attacking s stands one rank behind it from its side's view: white attackers of e4
        // (28) sit on d3 (19) and f3 (21).
        val pawnDir = if (by == PieceColor.WHITE) -1 else 1
        if (isAt(step(s, -1, pawnDir), PAWN) || isAt(step(s, 1, pawnDir), PAWN)) return true
        if (KNIGHT_STEPS.any { (df, dr) -> isAt(step(s, df, dr), KNIGHT) }) return true
        // Squares next to the enemy king count as attacked, so the own king can't step beside it.
        if (ALL.any { (df, dr) -> isAt(step(s, df, dr), KING) }) return true
        for ((df, dr) in ALL) {
            var t = step(s, df, dr)
            // Slides over empty squares to the first occupied one; only that piece can attack
            // along this line.
            while (t >= 0 && board[t] == null) t = step(t, df, dr)
            if (isAt(t, QUEEN, if (df == 0 || dr == 0) ROOK else BISHOP)) return true
        }
        return false
    }

    /** Moves that may leave the own king in check; the AI's capture search filters them itself. */
    internal fun pseudoMoves(board: Board): List<Move> {
        val us = board.sideToMove
        val moves = ArrayList<Move>()
        fun add(from: Int, to: Int) {
            // Any pawn move onto the first or last rank is expanded into four promotion moves.
            if (board[from]!!.type == PAWN && (to / 8 == 0 || to / 8 == 7)) {
                for (p in listOf(QUEEN, ROOK, BISHOP, KNIGHT)) moves.add(Move(from, to, p))
            } else moves.add(Move(from, to))
        }
        fun steps(s: Int, dirs: List<Pair<Int, Int>>, slide: Boolean) {
            for ((df, dr) in dirs) {
                var t = step(s, df, dr)
                while (t >= 0) {
                    val p = board[t]
                    // An enemy piece can be captured; any piece, own or enemy, ends the slide, and
                    // knights and kings take only one step.
                    if (p == null || p.color != us) add(s, t)
                    if (p != null || !slide) break
                    t = step(t, df, dr)
                }
            }
        }
        for (s in 0..63) {
            val piece = board[s]
            if (piece == null || piece.color != us) continue
            when (piece.type) {
                PAWN -> {
                    val dir = if (us == PieceColor.WHITE) 1 else -1
                    val one = step(s, 0, dir)
                    // The double step needs both squares empty and the pawn on its starting rank.
                    if (board[one] == null) {
                        add(s, one)
                        val startRank = if (dir == 1) 1 else 6
                        if (s / 8 == startRank && board[one + 8 * dir] == null) add(s, one + 8 * dir)
                    }
                    for (df in listOf(-1, 1)) {
                        val t = step(s, df, dir)
                        // The en passant square is empty, so it is accepted by matching
                        // board.enPassant instead of an enemy piece.
                        if (t >= 0 && (board[t]?.color == us.opposite() || t == board.enPassant)) add(s, t)
                    }
                }
                KNIGHT -> steps(s, KNIGHT_STEPS, false)
                BISHOP -> steps(s, DIAGONAL, true)
                ROOK -> steps(s, STRAIGHT, true)
                QUEEN -> steps(s, ALL, true)
                KING -> {
                    steps(s, ALL, false)
                    // short and short * 2 are the side's short and long bits in Board.castling: 1
                    // and 2 for white, 4 and 8 for black.
                    val base = if (us == PieceColor.WHITE) 0 else 56
                    val short = if (us == PieceColor.WHITE) 1 else 4
                    val them = us.opposite()
                    fun free(vararg sq: Int) = sq.all { board[base + it] == null }
                    fun safe(vararg sq: Int) = sq.none { attacked(board, base + it, them) }
                    val rook = Piece(ROOK, us)
                    if (s == base + 4 && board.castling and short != 0 && board[base + 7] == rook && free(5, 6) && safe(4, 5, 6)) {
                        moves.add(Move(s, base + 6))
                    }
                    // On the long side the b-file square must be empty but may be attacked, since
                    // the king passes only e, d and c.
                    if (s == base + 4 && board.castling and (short * 2) != 0 && board[base] == rook && free(1, 2, 3) && safe(4, 3, 2)) {
                        moves.add(Move(s, base + 2))
                    }
                }
            }
        }
        return moves
    }

    fun makeMove(board: Board, move: Move): Board {
        val sq = board.copySquares()
        val piece = sq[move.from]!!
        // Read before the target is overwritten; an en passant capture lands on an empty square,
        // but as a pawn move it resets the clock anyway.
        val capture = sq[move.to] != null
        sq[move.to] = move.promotion?.let { Piece(it, piece.color) } ?: piece
        sq[move.from] = null
        val dir = if (piece.color == PieceColor.WHITE) 8 else -8
        // The captured pawn sits behind the target: white taking on e6 (44) removes e5 (36).
        if (piece.type == PAWN && move.to == board.enPassant) sq[move.to - dir] = null
        if (piece.type == KING && abs(move.to - move.from) == 2) {
            // Short castling moves the rook from+3 to from+1 (h1 to f1), long castling from-4 to
            // from-1 (a1 to d1).
            val (rookFrom, rookTo) = if (move.to > move.from) move.from + 3 to move.from + 1 else move.from - 4 to move.from - 1
            sq[rookTo] = sq[rookFrom]
            sq[rookFrom] = null
        }
        // Record the en passant square only when an enemy pawn could take, so repetition compares like with like.
        val enemyPawn = Piece(PAWN, piece.color.opposite())
        val ep = if (piece.type == PAWN && abs(move.to - move.from) == 16 &&
            listOf(-1, 1).any { df -> step(move.to, df, 0).let { it >= 0 && sq[it] == enemyPawn } }
        ) move.from + dir else null
        // After a pawn move or capture no earlier position can recur, so the clock restarts and
        // the previous chain is cut.
        val reset = piece.type == PAWN || capture
        return Board(
            sq, board.sideToMove.opposite(),
            board.castling and (KEEP[move.from] ?: 15) and (KEEP[move.to] ?: 15),
            ep,
            if (reset) 0 else board.halfmoveClock + 1,
            board.fullmoveNumber + if (piece.color == PieceColor.BLACK) 1 else 0,
            if (reset) null else board,
        )
    }

    /**
     * Checks run in order: no legal moves, then 100 half moves without pawn move or capture, then
     * three equal positions in the chain including this one, then material.
     */
    fun status(board: Board): GameStatus = when {
        legalMoves(board).isEmpty() ->
            if (isInCheck(board, board.sideToMove)) GameStatus.CHECKMATE else GameStatus.STALEMATE
        board.halfmoveClock >= 100 -> GameStatus.DRAW_50_MOVES
        generateSequence(board) { it.previous }.count { it.key == board.key } >= 3 -> GameStatus.DRAW_REPETITION
        insufficientMaterial(board) -> GameStatus.DRAW_MATERIAL
        else -> GameStatus.ONGOING
    }

    /** K v K, K + minor v K, or only bishops besides the kings, all on squares of one colour. */
    private fun insufficientMaterial(board: Board): Boolean {
        val others = (0..63).filter { board[it] != null && board[it]!!.type != KING }
        if (others.isEmpty()) return true
        if (others.size == 1 && board[others[0]]!!.type in listOf(KNIGHT, BISHOP)) return true
        // (file + rank) % 2 gives the square colour: c1 (2) gives 0 and f1 (5) gives 1, so bishops
        // on both colours fail.
        return others.all { board[it]!!.type == BISHOP } && others.map { (it % 8 + it / 8) % 2 }.distinct().size == 1
    }
}
