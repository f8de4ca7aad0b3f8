/*
 * Defines the value types shared by the engine: colours, piece kinds, pieces, moves, game
 * outcomes, and conversion between square numbers and names like e4.
 */
package com.example.chessapp.engine

enum class PieceColor { WHITE, BLACK; fun opposite() = if (this == WHITE) BLACK else WHITE }

enum class PieceType { PAWN, KNIGHT, BISHOP, ROOK, QUEEN, KING }

data class Piece(val type: PieceType, val color: PieceColor) {
    // FEN letter: upper case for white.
    internal val char: Char get() = "pnbrqk"[type.ordinal].let { if (color == PieceColor.WHITE) it.uppercaseChar() else it }
}

data class Move(val from: Int, val to: Int, val promotion: PieceType? = null) {
    /**
     * Move(12, 28).toUci() is "e2e4"; a queen promotion adds "q".
     */
    fun toUci(): String = square(from) + square(to) + (promotion?.let { "pnbrqk"[it.ordinal] } ?: "")

    companion object {
        fun fromUci(uci: String): Move? {
            if (uci.length !in 4..5) return null
            val from = square(uci.substring(0, 2)) ?: return null
            val to = square(uci.substring(2, 4)) ?: return null
            // Index 0 to 3 of "nbrq" plus 1 lands on KNIGHT to QUEEN, so "e7e8q" gets 3 + 1,
            // QUEEN; an unknown letter rejects the whole move.
            val promo = if (uci.length == 5) "nbrq".indexOf(uci[4]).takeIf { it >= 0 } ?: return null else -1
            return Move(from, to, if (promo >= 0) PieceType.entries[promo + 1] else null)
        }
    }
}

enum class GameStatus { ONGOING, CHECKMATE, STALEMATE, DRAW_50_MOVES, DRAW_REPETITION, DRAW_MATERIAL, TIMEOUT, RESIGNATION, DRAW_AGREEMENT }

/**
 * 0 gives "a1", 63 gives "h8".
 */
internal fun square(s: Int) = "${'a' + s % 8}${'1' + s / 8}"

internal fun square(name: String): Int? {
    val f = name[0] - 'a'
    val r = name[1] - '1'
    // Out-of-range letters or digits give null.
    return if (f in 0..7 && r in 0..7) r * 8 + f else null
}
