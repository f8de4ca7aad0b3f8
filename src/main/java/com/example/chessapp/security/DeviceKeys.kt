/*
 * Keeps one EC key pair per install in private preferences and uses it to sign and verify text
 * with SHA256withECDSA. pair() loads the stored pair or, on first use, generates a secp256r1 pair
 * and stores both halves. The public key travels as Base64 of its X.509 encoding, which
 * fingerprintOf hashes into a short id. sign() and publicKeyFingerprint() give null, and verify()
 * false, when anything throws.
 */
package com.example.chessapp.security

import android.content.Context
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec

object DeviceKeys {
    private const val ALG = "SHA256withECDSA"

    private fun enc(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
    private fun dec(text: String) = Base64.decode(text, Base64.NO_WRAP)
    private fun parsePublic(key: String) = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(dec(key)))

    // Kept in private prefs rather than AndroidKeyStore, which Robolectric lacks; synchronized so
    // two first callers cannot make two different pairs.
    @Synchronized
    private fun pair(context: Context): KeyPair {
        val prefs = context.getSharedPreferences("device_keys", Context.MODE_PRIVATE)
        val pub = prefs.getString("public", null)
        val priv = prefs.getString("private", null)
        // Both halves must be stored; otherwise a fresh pair replaces them.
        if (pub != null && priv != null) {
            val private = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(dec(priv)))
            return KeyPair(parsePublic(pub), private)
        }
        return generateEphemeral().also {
            // commit() writes at once, so the pair is saved before the lock is released.
            prefs.edit().putString("public", encodePublic(it)).putString("private", enc(it.private.encoded)).commit()
        }
    }

    fun publicKey(context: Context): String = encodePublic(pair(context))

    fun publicKeyFingerprint(context: Context): String? = runCatching { fingerprintOf(publicKey(context)) }.getOrNull()

    /**
     * SHA-256 of the decoded key, first 10 bytes as uppercase hex, so always 20 characters; bytes
     * 0x0A and 0xFF would start it with "0AFF".
     */
    fun fingerprintOf(publicKey: String): String =
        MessageDigest.getInstance("SHA-256").digest(dec(publicKey)).take(10).joinToString("") { "%02X".format(it) }

    fun sign(context: Context, payload: String): String? = runCatching {
        val s = Signature.getInstance(ALG)
        s.initSign(pair(context).private)
        s.update(payload.toByteArray())
        enc(s.sign())
    }.getOrNull()

    fun verify(publicKey: String, payload: String, signature: String): Boolean = runCatching {
        val s = Signature.getInstance(ALG)
        s.initVerify(parsePublic(publicKey))
        s.update(payload.toByteArray())
        s.verify(dec(signature))
    }.getOrDefault(false)

    fun generateEphemeral(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun encodePublic(pair: KeyPair): String = enc(pair.public.encoded)
}
