/*
 * Reads a picked image through the content resolver, checks its type and size, prepares it off the
 * main thread, uploads it through the caller's callback, caches the bytes and puts the returned
 * URL under "imageUrl"; working marks progress and error holds the message shown to the user.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadRecordImage(
    context: Context,
    uri: Uri,
    onUploadImage: suspend (ByteArray, String) -> String,
    values: SnapshotStateMap<String, String>,
    working: MutableState<Boolean>,
    error: MutableState<String>
) {
    working.value = true
    // Clears the previous message so a retry does not show a stale error.
    error.value = ""
    try {
        val mime = context.contentResolver.getType(uri).orEmpty()
        require(mime in listOf("image/jpeg", "image/png", "image/webp")) { "Choose a JPEG, PNG or WebP image." }
        // A null stream gives an empty array, which passes the size check below.
        val bytes = withContext(Dispatchers.IO) { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: ByteArray(0) }
        // The limit is 10 × 1024 × 1024 = 10,485,760 bytes.
        require(bytes.size <= 10 * 1024 * 1024) { "Choose an image smaller than 10 MB." }
        val image = withContext(Dispatchers.Default) { prepareImageBytes(bytes, mime) }
        val uploadedUrl = onUploadImage(image.bytes, image.mime)
        RestaurantImageCache.store(context, uploadedUrl, image.bytes, image.mime)
        values["imageUrl"] = uploadedUrl
    } catch (cause: CancellationException) {
        // Cancellation must propagate instead of being shown as an upload error
        throw cause
    } catch (cause: Exception) {
        // The require messages above arrive here as IllegalArgumentException text.
        error.value = cause.message ?: "The image could not be uploaded."
    } finally {
        // Runs after success, failure or cancellation, so the busy flag never stays set.
        working.value = false
    }
}
