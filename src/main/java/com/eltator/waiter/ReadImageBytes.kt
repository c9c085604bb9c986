/*
 * Loads the whole stream behind a content URI into a byte array.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri

suspend fun readImageBytes(context: Context, uri: Uri): ByteArray {
    val opened = context.contentResolver.openInputStream(uri)
    // A null stream throws IllegalStateException; use closes the stream afterwards.
    return checkNotNull(opened) { "Cannot read image." }.use { stream -> stream.readBytes() }
}
