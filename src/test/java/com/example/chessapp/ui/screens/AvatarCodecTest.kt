/*
 * Tests the image helpers. compressForStorage must scale a bitmap to its side limit and fit a byte
 * limit. centerCropSquare must yield a square of the shorter side. decodeChatImage must return
 * null for input that is not an image.
 */
package com.example.chessapp.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.example.chessapp.ui.components.decodeChatImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBitmapFactory
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class AvatarCodecTest {
    @Test
    fun largeNoisyImageIsScaledAndCompressedWithinLimits() {
        val big = Bitmap.createBitmap(1200, 600, Bitmap.Config.ARGB_8888)
        // Noise keeps the JPEG large, so quality has to step down to fit.
        val r = Random(1)
        // Random(1) gives the same noise on every run; or-ing 0xFF shl 24 makes each pixel fully
        // opaque.
        big.setPixels(IntArray(1200 * 600) { r.nextInt() or (0xFF shl 24) }, 0, 1200, 0, 0, 1200, 600)
        val bytes = Base64.decode(AvatarCodec.compressForStorage(big, maxSide = 256, maxBytes = 20_000), Base64.NO_WRAP)
        assertTrue("${bytes.size}", bytes.size <= 20_000)
        val back = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The long side 1200 is scaled to 256, so 600 becomes 128 and the 2:1 shape is kept.
        assertEquals(256, back.width)
        assertEquals(128, back.height)
    }

    @Test
    fun centerCropOfWideBitmapIsSquare() {
        val square = centerCropSquare(Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888))
        assertEquals(100, square.width)
        assertEquals(100, square.height)
    }

    @Test
    fun textThatIsNotAnImageDecodesToNull() {
        // As on a device; Robolectric otherwise makes a bitmap of any bytes.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        assertNull(decodeChatImage("aGVsbG8="))
        assertNull(decodeChatImage("not base64!"))
    }
}
