/*
 * Keeps the list of met players as a JSON array in private shared preferences. init must run
 * before list or upsert. upsert reads the whole list, swaps in the new entry and writes the whole
 * array back.
 */
package com.example.chessapp.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

data class FriendEntry(val userId: String, val name: String, val elo: Int, val avatarBase64: String?)

object FriendsStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("friends", Context.MODE_PRIVATE)
    }

    fun list(): List<FriendEntry> {
        val arr = JSONArray(prefs.getString("list", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            // An entry saved with a null avatar has no avatar key, so optString gives an empty
            // string, which reads back as null.
            FriendEntry(o.getString("userId"), o.getString("name"), o.getInt("elo"), o.optString("avatar").ifEmpty { null })
        }
    }

    // One entry per player: meeting them again updates name, rating and avatar.
    fun upsert(friend: FriendEntry) {
        // The updated player is dropped from its old place and appended, so the most recently met
        // player is always last.
        val arr = JSONArray()
        (list().filter { it.userId != friend.userId } + friend).forEach {
            arr.put(JSONObject().put("userId", it.userId).put("name", it.name).put("elo", it.elo).put("avatar", it.avatarBase64))
        }
        prefs.edit().putString("list", arr.toString()).apply()
    }
}
