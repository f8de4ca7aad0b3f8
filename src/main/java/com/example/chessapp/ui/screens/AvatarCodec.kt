/*
 * Prepares a profile picture for storage. compressForStorage shrinks the image so its longer side
 * is at most maxSide, lowers the JPEG quality until the result fits maxBytes, and returns Base64
 * without line breaks. centerCropSquare cuts the largest centred square.
 */
package com.example.chessapp.ui.screens

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream

object AvatarCodec {
    // Profiles travel in one network message, so the stored image is kept small.
    fun compressForStorage(bitmap: Bitmap, maxSide: Int = 256, maxBytes: Int = 48_000): String {
        // For example, 1024×768 with maxSide 256 gives a scale of 0.25, so 256×192. Smaller images
        // keep a scale of 1 and are never enlarged.
        val scale = minOf(1f, maxSide.toFloat() / maxOf(bitmap.width, bitmap.height))
        val scaled = if (scale < 1f) {
            // maxOf(1, …) keeps a very thin image from reaching width or height 0.
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * scale).toInt()), maxOf(1, (bitmap.height * scale).toInt()), true)
        } else bitmap
        var quality = 90
        var bytes: ByteArray
        // Quality goes 90, 80, … down to 10. After the try at 10 the loop ends even if bytes still
        // exceed maxBytes.
        do {
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            bytes = out.toByteArray()
            quality -= 10
        } while (bytes.size > maxBytes && quality > 0)
        // Only the scaled copy made here is recycled. The caller's bitmap is left untouched.
        if (scaled !== bitmap) scaled.recycle()
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }
}

fun centerCropSquare(bitmap: Bitmap): Bitmap {
    val side = minOf(bitmap.width, bitmap.height)
    // For example, 400×300 gives side 300, x offset 50 and y offset 0.
    return Bitmap.createBitmap(bitmap, (bitmap.width - side) / 2, (bitmap.height - side) / 2, side, side)
}
