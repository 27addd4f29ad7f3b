/*
 * Stores one username and password pair encrypted with an AES-GCM key held in the Android
 * Keystore. The key lives under a fixed alias and is created on first use. save encrypts
 * "username\npassword" and writes the Base64 IV and ciphertext to private preferences. read
 * reverses this and returns null when data is missing or any step fails. clear wipes only the
 * preferences and leaves the keystore key in place.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class CredentialStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("fa_credentials", Context.MODE_PRIVATE)
    private val alias = "fa_credentials_aes_v1"

    /**
     * Returns the stored key, or generates one if the alias is missing. Randomized encryption is
     * required, so the keystore picks the IV and save must read it back from cipher.iv.
     */
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        val existing = keyStore.getKey(alias, null) as? SecretKey
        if (existing != null) return existing
        val spec = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .build()
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec)
        return generator.generateKey()
    }

    fun save(username: String, password: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // read splits at the first newline, so a password may itself contain newlines.
        val encrypted = cipher.doFinal("$username\n$password".toByteArray(Charsets.UTF_8))
        // IV and ciphertext are written in one edit. apply() persists asynchronously.
        prefs.edit()
            .putString("iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .apply()
    }

    /**
     * Only checks that both entries exist, not that they still decrypt.
     */
    fun hasSaved(): Boolean = prefs.contains("iv") && prefs.contains("data")

    fun read(): Pair<String, String>? = try {
        val iv = Base64.decode(prefs.getString("iv", null) ?: return null, Base64.NO_WRAP)
        val data = Base64.decode(prefs.getString("data", null) ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // A 128-bit GCM tag is used; tampered data or a lost key throws, and the catch turns that
        // into null.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        val plain = String(cipher.doFinal(data), Charsets.UTF_8)
        val idx = plain.indexOf('\n')
        // idx is -1 without a separator and 0 for an empty username; both give null. For
        // "user\npw", idx is 4, giving ("user", "pw").
        if (idx <= 0) null else plain.substring(0, idx) to plain.substring(idx + 1)
    } catch (_: Exception) {
        null
    }

    fun clear() = prefs.edit().clear().apply()
}
