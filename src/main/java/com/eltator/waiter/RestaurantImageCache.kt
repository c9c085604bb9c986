/*
 * Keeps restaurant menu images in a folder under the app's cache directory and shows them in
 * Compose. Each file is named by the hex SHA-256 of the address that imageAddress returns, plus an
 * extension picked from the MIME type or the address path. getOrDownload first looks for a
 * non-empty file under the jpg, png or webp name. Otherwise it fetches the address with OkHttp,
 * checks the status, size and Content-Type, and hands the bytes to store, which writes them
 * through a temp file and a rename. CachedRestaurantImage calls getOrDownload once per address and
 * switches between a spinner, a broken-image icon and the loaded file.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BrokenImage
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * A persistent on-disk cache for restaurant-owned menu images, keyed by the
 * SHA-256 digest of the normalized image address.
 */
object RestaurantImageCache {
    /**
     * Every download shares this client. The call timeout caps the whole request at 30 seconds,
     * even when connect and read each stay under their own limits.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, applied both to the declared length and to the bytes
     * actually read.
     */
    private const val MaximumImageBytes = 10 * 1_024 * 1_024

    /**
     * mkdirs runs on each call, so the folder is recreated if the cache directory has been
     * cleared.
     */
    private fun directory(context: Context): File =
        File(context.cacheDir, "restaurant-images").apply { mkdirs() }

    private fun file(context: Context, imageUrl: String, mime: String = ""): File {
        val normalized = imageAddress(imageUrl)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // png is tested before webp, and anything else falls to jpg. For example, mime
        // "image/jpeg" with an address ending "menu.png?v=2" gives png, because the query is cut
        // off before the suffix test.
        val extension = when {
            mime.contains("png", ignoreCase = true) ||
                normalized.substringBefore('?').endsWith(".png", ignoreCase = true) -> "png"
            mime.contains("webp", ignoreCase = true) ||
                normalized.substringBefore('?').endsWith(".webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        return File(directory(context), "$digest.$extension")
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun cachedFile(context: Context, imageUrl: String): File? {
        if (imageUrl.isBlank()) return null
        val normalized = imageAddress(imageUrl)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(normalized.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        // Matching on the name without its extension finds a cached file whichever of jpg, png or
        // webp it was stored under. Empty files are skipped, and a failed listFiles yields null.
        return directory(context).listFiles()
            ?.firstOrNull { it.isFile && it.length() > 0L && it.nameWithoutExtension == digest }
    }

    /**
     * Writes an already-downloaded image through a temporary file and renames it
     * into place. Returns null when the input is rejected or the write fails; a
     * failed write deletes its temp file.
     */
    suspend fun store(context: Context, imageUrl: String, bytes: ByteArray, mime: String): File? =
        withContext(Dispatchers.IO) {
            // Blank addresses, empty input and anything above MaximumImageBytes are turned away
            // before the disk is touched.
            if (imageUrl.isBlank() || bytes.isEmpty() || bytes.size > MaximumImageBytes) return@withContext null
            val destination = file(context, imageUrl, mime)
            // The temp file sits beside the destination so the rename stays within one directory,
            // under a name of its own, so two downloads of one address never share it.
            val partial = File(destination.parentFile, "${destination.name}.${UUID.randomUUID()}.tmp")
            runCatching {
                partial.writeBytes(bytes)
                // The old file is removed first, so the rename does not depend on whether renameTo
                // overwrites an existing target.
                if (destination.exists()) destination.delete()
                // check throws when the rename fails, and the getOrElse below then deletes the
                // temp file.
                check(partial.renameTo(destination)) { "Could not finish caching the image." }
                destination
            }.getOrElse {
                partial.delete()
                null
            }
        }

    suspend fun getOrDownload(context: Context, imageUrl: String): File? = withContext(Dispatchers.IO) {
        if (imageUrl.isBlank()) return@withContext null
        val normalized = imageAddress(imageUrl)
        // Builds the three possible names for this address; a non-empty hit under any of them
        // skips the network.
        val existing = listOf("image/jpeg", "image/png", "image/webp")
            .map { file(context, normalized, it) }
        val cached = existing.firstOrNull { it.exists() && it.length() > 0L }
        if (cached != null) return@withContext cached

        // Every failure in the download or the store, including the error calls below, turns into
        // a null result.
        runCatching {
            val request = Request.Builder()
                .url(normalized)
                .header("User-Agent", "VersaRestaurant-Android/3.6")
                .build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Image download failed (${response.code}).")
                val body = response.body ?: error("Image response was empty.")
                // contentLength is -1 when the server sends no length, so only a known length is
                // checked up front; the real size is checked again after reading.
                val declaredLength = body.contentLength()
                if (declaredLength >= 0 && declaredLength > MaximumImageBytes) error("Image is larger than 10 MB.")
                val contentType = response.header("Content-Type").orEmpty()
                // Parameters after ';' are dropped, so "image/png; charset=x" passes the check and
                // is stored with its bare type.
                if (!contentType.substringBefore(';').startsWith("image/")) {
                    error("The response was not an image.")
                }
                val bytes = body.bytes()
                if (bytes.isEmpty() || bytes.size > MaximumImageBytes) error("Image is empty or too large.")
                // Passing the bare type lets file pick the extension, e.g. "image/webp" yields a
                // .webp name.
                store(context, normalized, bytes, contentType.substringBefore(';'))
            }
        }.getOrNull()
    }
}

@Composable
fun CachedRestaurantImage(
    imageUrl: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    val context = LocalContext.current
    // Keyed on imageUrl, so a new address resets the state to Loading instead of showing the
    // previous image.
    var imageState by remember(imageUrl) { mutableStateOf<CachedImageState>(CachedImageState.Loading) }

    // Restarts when imageUrl changes and cancels the earlier load. The result is Ready with the
    // file, or Failed when getOrDownload returns null.
    LaunchedEffect(imageUrl) {
        val file = RestaurantImageCache.getOrDownload(context, imageUrl)
        imageState = if (file != null) CachedImageState.Ready(file) else CachedImageState.Failed
    }

    Box(
        modifier = modifier.background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)),
        contentAlignment = Alignment.Center,
    ) {
        // Each state shows one child: a small spinner, a broken-image icon that keeps the
        // description, or the cached file loaded by Coil to fill the box.
        when (val state = imageState) {
            CachedImageState.Loading -> CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp)
            CachedImageState.Failed -> Icon(
                Icons.Default.BrokenImage,
                contentDescription = contentDescription,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is CachedImageState.Ready -> AsyncImage(
                model = state.file,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = contentScale,
            )
        }
    }
}
