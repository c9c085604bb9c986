/*
 * Holds image bytes together with their MIME type string.
 */
package com.eltator.waiter

data class PreparedImage(val bytes: ByteArray, val mime: String)
