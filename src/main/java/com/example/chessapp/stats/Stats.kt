/*
 * Stores the last puzzle id in private preferences; init() must run first, since prefs is lateinit
 * and reading it earlier throws.
 */
package com.example.chessapp.stats

import android.content.Context
import android.content.SharedPreferences

object Stats {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("stats", Context.MODE_PRIVATE)
    }

    /**
     * 1 until an id is saved.
     */
    fun lastPuzzleId(): Int = prefs.getInt("lastPuzzleId", 1)
    fun setLastPuzzleId(id: Int) = prefs.edit().putInt("lastPuzzleId", id).apply()
}
