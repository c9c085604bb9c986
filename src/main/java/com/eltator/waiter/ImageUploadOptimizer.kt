/*
 * Takes the picked bytes through a decode of the bounds only. A full decode and a scale follow
 * only when the image is too large. The result is a PreparedImage holding the bytes and the MIME
 * type to upload.
 */
package com.eltator.waiter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Shrinks a picked image before upload: larger than MaximumSide pixels on its longer side, it is
 * scaled down and re-encoded, PNG as PNG and everything else as JPEG. Images that cannot be
 * decoded or are already small pass unchanged.
 */
object ImageUploadOptimizer {
    private const val MaximumSide = 1600

    fun prepare(bytes: ByteArray, mime: String): PreparedImage {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        // If the bytes cannot be decoded, outWidth and outHeight are left at -1, so side is small
        // and the original bytes return unchanged.
        val side = maxOf(bounds.outWidth, bounds.outHeight)
        if (side <= MaximumSide) return PreparedImage(bytes, mime)
        val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return PreparedImage(bytes, mime)
        // For example, a 4000 by 3000 image gets a scale of 0.4 and becomes 1600 by 1200.
        val scale = MaximumSide.toFloat() / side
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true
        )
        val png = mime == "image/png"
        val output = ByteArrayOutputStream()
        // The quality of 85 matters only for JPEG, since PNG is lossless and ignores it.
        scaled.compress(if (png) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG, 85, output)
        return PreparedImage(output.toByteArray(), if (png) "image/png" else "image/jpeg")
    }
}
