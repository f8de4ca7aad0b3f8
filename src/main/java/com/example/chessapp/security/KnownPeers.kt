package com.example.chessapp.security

import android.content.Context

// userId -> device public key; the caller remembers the key seen first and trusts it after.
class KnownPeers(context: Context) {
    private val prefs = context.getSharedPreferences("known_peers", Context.MODE_PRIVATE)

    fun publicKeyOf(userId: String): String? = prefs.getString(userId, null)
    fun remember(userId: String, publicKey: String) = prefs.edit().putString(userId, publicKey).apply()
    fun forget(userId: String) = prefs.edit().remove(userId).apply()

    // Each field is prefixed by its length, so a name holding a newline cannot shift the fields.
    fun profilePayload(userId: String, name: String, elo: Int, avatarBase64: String?, backgroundBase64: String?, ephemeralPublicKey: String): String =
        listOf(userId, name, elo.toString(), avatarBase64 ?: "", backgroundBase64 ?: "", ephemeralPublicKey)
            .joinToString("\n") { "${it.length}:$it" }
}
