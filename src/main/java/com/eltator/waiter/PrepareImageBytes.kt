/*
 * Forwards image bytes and MIME type to ImageUploadOptimizer.prepare.
 */
package com.eltator.waiter

suspend fun prepareImageBytes(bytes: ByteArray, mime: String): PreparedImage = ImageUploadOptimizer.prepare(bytes, mime)
