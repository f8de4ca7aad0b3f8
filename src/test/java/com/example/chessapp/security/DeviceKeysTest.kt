/*
 * Checks that a DeviceKeys signature fails on a changed payload, under a freshly generated key and
 * with a string that is no key. The stored pair and its fingerprint must stay the same across
 * calls, and KnownPeers must keep a remembered key across new instances.
 */
package com.example.chessapp.security

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeviceKeysTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signatureVerifiesOnlyTheSignedPayloadWithThisKey() {
        val key = DeviceKeys.publicKey(ctx)
        val sig = DeviceKeys.sign(ctx, "payload")!!
        assertTrue(DeviceKeys.verify(key, "payload", sig))
        assertFalse(DeviceKeys.verify(key, "payload.", sig))
        assertFalse(DeviceKeys.verify(DeviceKeys.encodePublic(DeviceKeys.generateEphemeral()), "payload", sig))
        assertFalse(DeviceKeys.verify("not a key", "payload", sig))
        // The pair is made once, so the fingerprint peers remember stays the same.
        assertEquals(key, DeviceKeys.publicKey(ctx))
        val fp = DeviceKeys.publicKeyFingerprint(ctx)!!
        // The fingerprint must be exactly 20 uppercase hex characters and equal fingerprintOf
        // applied to the encoded public key.
        assertTrue(fp, fp.matches(Regex("[0-9A-F]{20}")))
        assertEquals(fp, DeviceKeys.fingerprintOf(key))
    }

    @Test
    fun knownPeersRememberAndForget() {
        // Each step builds a new KnownPeers, so the key must live in shared storage, not in the
        // instance.
        KnownPeers(ctx).remember("u1", "KEY")
        assertEquals("KEY", KnownPeers(ctx).publicKeyOf("u1"))
        KnownPeers(ctx).forget("u1")
        assertNull(KnownPeers(ctx).publicKeyOf("u1"))
    }
}
