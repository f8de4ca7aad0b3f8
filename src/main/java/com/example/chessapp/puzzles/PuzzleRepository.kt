/*
 * Loads puzzles from the asset file once, sorted by id, and serves lookups and the next puzzle
 * from that cached list.
 */
package com.example.chessapp.puzzles

import android.content.Context

data class Puzzle(val id: Int, val title: String, val rating: Int, val fen: String, val solution: List<String>)

// assets/puzzles.txt: one puzzle a line, "id|title|rating|fen|uci moves space-separated".
object PuzzleRepository {
    private var cache: List<Puzzle>? = null

    fun all(context: Context): List<Puzzle> = cache ?: context.assets.open("puzzles.txt").bufferedReader().useLines { lines ->
        lines.filter { it.isNotBlank() }.map { line ->
            val f = line.split('|')
            // A line with fewer than five fields or a non-numeric id or rating throws.
            Puzzle(f[0].trim().toInt(), f[1], f[2].trim().toInt(), f[3], f[4].trim().split(' '))
        }.sortedBy { it.id }.toList()
    }.also { cache = it }

    fun byId(context: Context, id: Int): Puzzle? = all(context).find { it.id == id }

    /**
     * Wraps around: with ids 1, 2, 5, afterId 2 gives 5 and afterId 5 gives 1; null only for an
     * empty list.
     */
    fun next(context: Context, afterId: Int): Puzzle? = all(context).let { list -> list.firstOrNull { it.id > afterId } ?: list.firstOrNull() }
}
