/*
 * Stores a bearer token and its expiry in private shared preferences; save writes both, token
 * returns only the token or null, and clear removes every stored key.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

import android.content.Context
import android.content.SharedPreferences

/**
 * Bewahrt Bearer-Token + Ablaufzeit auf (SharedPreferences).
 */
class SessionStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("fa_session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("token", null)

    fun save(token: String, expiresAt: String) {
        // apply commits in the background, so a read right after still sees the new values, but a
        // crash may lose them.
        prefs.edit().putString("token", token).putString("expires_at", expiresAt).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
