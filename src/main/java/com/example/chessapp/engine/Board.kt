package com.example.chessapp.engine

/**
 * Immutable position. [castling] bits: 1 = white short, 2 = white long, 4 = black short, 8 = black long.
 * [previous] links back to the earlier positions since the last pawn move or capture, for repetition.
 */
class Board internal constructor(
    private val squares: Array<Piece?>,
    val sideToMove: PieceColor,
    internal val castling: Int,
    internal val enPassant: Int?,
    internal val halfmoveClock: Int,
    internal val fullmoveNumber: Int,
    internal val previous: Board?,
) {
    operator fun get(square: Int): Piece? = squares[square]

    /** -1 when that king is missing. */
    fun kingSquare(color: PieceColor): Int = squares.indexOf(Piece(PieceType.KING, color))

    internal fun copySquares() = squares.copyOf()

    // What makes two positions the same for threefold repetition.
    internal val key: String by lazy { squares.joinToString("") { it?.char?.toString() ?: "." } + sideToMove + castling + enPassant }

    companion object {
        fun initial() = fromFen("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")

        fun fromFen(fen: String): Board {
            val parts = fen.trim().split(Regex("\\s+"))
            val squares = arrayOfNulls<Piece>(64)
            parts[0].split('/').forEachIndexed { i, row ->
                var f = 0
                for (c in row) {
                    if (c.isDigit()) f += c - '0'
                    else {
                        val type = PieceType.entries["pnbrqk".indexOf(c.lowercaseChar())]
                        squares[(7 - i) * 8 + f++] = Piece(type, if (c.isUpperCase()) PieceColor.WHITE else PieceColor.BLACK)
                    }
                }
            }
            val castle = parts.getOrElse(2) { "-" }
            return Board(
                squares,
                if (parts.getOrElse(1) { "w" } == "b") PieceColor.BLACK else PieceColor.WHITE,
                "KQkq".withIndex().sumOf { (i, c) -> if (c in castle) 1 shl i else 0 },
                parts.getOrElse(3) { "-" }.let { if (it == "-") null else square(it) },
                parts.getOrNull(4)?.toIntOrNull() ?: 0,
                parts.getOrNull(5)?.toIntOrNull() ?: 1,
                null,
            )
        }
    }
}
