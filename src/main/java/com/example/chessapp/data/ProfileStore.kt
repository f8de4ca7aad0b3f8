/*
 * Reads and writes the local player's profile in private shared preferences. init must run before
 * any other call. get builds a Profile from the stored values with defaults, and each setter
 * changes one value.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

data class Profile(val userId: String, val name: String, val elo: Int, val avatarBase64: String?, val backgroundBase64: String?, val levelChosen: Boolean)

object ProfileStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("profile", Context.MODE_PRIVATE)
    }

    fun get(): Profile {
        // The id is made on first use and never changes, so peers keep recognising this player.
        val id = prefs.getString("userId", null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString("userId", it).apply() }
        // Defaults when nothing is stored: name "Player", rating 1200, no avatar or background,
        // and levelChosen false.
        return Profile(
            id, prefs.getString("name", null) ?: "Player", prefs.getInt("elo", 1200),
            prefs.getString("avatar", null), prefs.getString("background", null), prefs.getBoolean("levelChosen", false),
        )
    }

    fun setAvatar(base64: String?) = prefs.edit().putString("avatar", base64).apply()
    fun setBackground(base64: String?) = prefs.edit().putString("background", base64).apply()
    /**
     * Clearing the stored avatar makes get return null for it.
     */
    fun resetAvatarToDefault() = setAvatar(null)
    fun setName(name: String) = prefs.edit().putString("name", name).apply()
    /**
     * The rating and the levelChosen flag are written in one edit, so levelChosen becomes true
     * only together with a chosen rating.
     */
    fun setStartingElo(elo: Int) = prefs.edit().putInt("elo", elo).putBoolean("levelChosen", true).apply()
}
