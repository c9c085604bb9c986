/*
 * Wraps the restaurant server's HTTP API for the waiter app. Each request to the server carries
 * the shop id in X-Shop-Id, plus a bearer token once login has stored one. The list loaders and
 * order actions all go through call, which runs on the IO dispatcher, sends Gson-encoded bodies
 * for non-GET methods and turns failed statuses into ApiException. Images flow from importImage to
 * uploadImage (preparation on Default) to uploadPreparedImage, which returns an absolute address.
 * Sign-in state lives in accessToken: login sets it and logout clears it.
 */
package com.eltator.waiter

import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The server's address; the system property versa.api points runs and tests at another server. */
internal val apiBaseAddress: String
    get() = System.getProperty("versa.api") ?: "https://restaurant-api.example"

/** Turns a server image path into an absolute address; absolute addresses pass unchanged. */
fun imageAddress(path: String): String =
    if (path.startsWith("http://") || path.startsWith("https://")) path
    else apiBaseAddress.trimEnd('/') + "/" + path.trimStart('/')

/**
 * baseUrl is read once at construction. Each instance holds its own mutable accessToken, so code
 * sharing an instance shares sign-in state.
 */
class Api(private val baseUrl: String = apiBaseAddress) {
    private val gson = Gson()
    private val jsonType = "application/json; charset=utf-8".toMediaType()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .build()
    // Only login sets this, and only after checking that the token is not blank. While it is null,
    // call sends no Authorization header.
    var accessToken: String? = null

    fun logout() { accessToken = null }
    suspend fun call(path: String, shopId: String, method: String = "GET", body: Any? = null): String = withContext(Dispatchers.IO) {
        val builder = Request.Builder().url(baseUrl.trimEnd('/') + "/" + path.trimStart('/')).header("X-Shop-Id", shopId)
        accessToken?.let { builder.header("Authorization", "Bearer $it") }
        // GET requests have no body. Any other method sends body as Gson JSON, so a null body is
        // sent as the text null.
        if (method != "GET") builder.method(method, gson.toJson(body).toRequestBody(jsonType))
        // execute blocks the thread, which is why the function runs on Dispatchers.IO. The body is
        // read before the status check so the error message can come from it, and use closes the
        // response.
        client.newCall(builder.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(response.code, extractMessage(text, response.code))
            text
        }
    }

    // A blank body gives a status-only message such as "Request failed (503).". A JSON object with
    // a non-blank message string yields that message. Any other text, parsable or not, is returned
    // as is.
    private fun extractMessage(responseText: String, statusCode: Int): String {
        if (responseText.isBlank()) return "Request failed ($statusCode)."
        return runCatching {
            JsonParser.parseString(responseText).asJsonObject
                .get("message")?.asString?.takeIf { it.isNotBlank() }
        }.getOrNull() ?: responseText
    }

    suspend fun uploadImage(shopId: String, bytes: ByteArray, mime: String): String {
        // ImageUploadOptimizer.prepare runs on Default, and the upload then switches to IO inside
        // uploadPreparedImage.
        val prepared = withContext(Dispatchers.Default) { ImageUploadOptimizer.prepare(bytes, mime) }
        return uploadPreparedImage(shopId, prepared)
    }

    internal suspend fun uploadPreparedImage(shopId: String, prepared: PreparedImage): String = withContext(Dispatchers.IO) {
        // image/png names the part image.png; any other non-empty type, webp included, is named
        // image.jpg.
        val extension = when (prepared.mime) {
            "image/png" -> "png"
            "" -> ""
            else -> "jpg"
        }
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(
                "file",
                "image.$extension",
                prepared.bytes.toRequestBody(prepared.mime.toMediaType())
            )
            .build()
        val request = Request.Builder().url(baseUrl.trimEnd('/') + "/api/images/upload")
            .header("X-Shop-Id", shopId)
            .header("Authorization", "Bearer ${accessToken ?: ""}")
            .post(multipart).build()
        client.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(response.code, extractMessage(text, response.code))
            // Success needs a JSON object whose imageUrl is a string. A relative path like
            // "/uploads/a.jpg" becomes absolute through imageAddress.
            val path = JsonParser.parseString(text).asJsonObject.get("imageUrl").asString
            imageAddress(path)
        }
    }

    // Accepts either a base64 data URL or an http(s) address to download.
    suspend fun importImage(shopId: String, sourceUrl: String): String = withContext(Dispatchers.IO) {
        val (bytes, mime) = if (sourceUrl.startsWith("data:image/", ignoreCase = true)) {
            // Only jpeg, png or webp data URLs match. Group 1 is lowercased, so
            // "data:image/PNG;base64,..." yields mime image/png, and group 2 is decoded as base64.
            val data = Regex("^data:(image/(?:jpeg|png|webp));base64,(.+)$", RegexOption.IGNORE_CASE)
                .find(sourceUrl)
                ?: error("Choose a JPEG, PNG or WebP image.")
            Base64.decode(data.groupValues[2], Base64.DEFAULT) to
                data.groupValues[1].lowercase(Locale.ROOT)
        } else {
            require(sourceUrl.startsWith("https://") || sourceUrl.startsWith("http://")) {
                "The selected image address is invalid."
            }
            val request = Request.Builder().url(sourceUrl)
                .header("User-Agent", "Mozilla/5.0 (Android) VersaRestaurant/3.1")
                .build()
            client.newCall(request).execute().use { response ->
                require(response.isSuccessful) { "The selected image could not be downloaded." }
                // Parameters after ';' are dropped, so "image/jpeg; charset=x" becomes image/jpeg.
                // A missing header gives an empty string, which the list accepts.
                val selectedMime = response.header("Content-Type").orEmpty()
                    .substringBefore(';').lowercase(Locale.ROOT)
                require(selectedMime in listOf("image/jpeg", "image/png", "")) {
                    "Choose a JPEG, PNG or WebP image."
                }
                // A declared length over 10485760 bytes fails here. An unknown length (-1) or a
                // missing body passes, and the real size is checked after reading.
                require(response.body?.contentLength()?.let { it <= 10 * 1024 * 1024 } != false) {
                    "Choose an image smaller than 10 MB."
                }
                (response.body?.bytes() ?: error("The selected image is empty.")) to selectedMime
            }
        }
        // These checks cover both branches; data URLs get their size checked only here.
        require(bytes.isNotEmpty()) { "The selected image is empty." }
        require(bytes.size <= 10 * 1024 * 1024) { "Choose an image smaller than 10 MB." }
        uploadImage(shopId, bytes, mime)
    }

    // Each list loader parses call's JSON text through a TypeToken so Gson knows the element type
    // despite erasure.
    suspend fun staff(shopId: String): List<Staff> =
        gson.fromJson(call("api/auth/accounts", shopId), object : TypeToken<List<Staff>>() {}.type)
    suspend fun login(shopId: String, staffId: Int, pinCode: String): Staff {
        // Clearing first means the login request goes out without an old token, and a failed login
        // leaves the client signed out.
        logout()
        return call("api/auth/login", shopId, "POST", mapOf("staffId" to staffId, "pinCode" to pinCode))
            .let { gson.fromJson(it, Staff::class.java) }
            .also {
                val token = it.accessToken
                // A response without a token throws IllegalStateException, leaving accessToken
                // null.
                if (token.isNullOrBlank()) error("The server needs the unified app update before signing in.")
                accessToken = it.accessToken
            }
    }
    suspend fun floors(shopId: String): List<Floor> =
        gson.fromJson(call("api/floors", shopId), object : TypeToken<List<Floor>>() {}.type)
    suspend fun categories(shopId: String): List<Category> =
        gson.fromJson(call("api/categories", shopId), object : TypeToken<List<Category>>() {}.type)
    suspend fun tables(shopId: String): List<Table> =
        gson.fromJson(call("api/tables", shopId), object : TypeToken<List<Table>>() {}.type)
    suspend fun menu(shopId: String): List<MenuItem> =
        gson.fromJson(call("api/menuitems", shopId), object : TypeToken<List<MenuItem>>() {}.type)
    suspend fun orders(shopId: String): List<Order> =
        gson.fromJson(call("api/orders/active", shopId), object : TypeToken<List<Order>>() {}.type)
    suspend fun create(
        shopId: String,
        tableId: Int?,
        isTakeaway: Boolean,
        waiterId: Int,
        lines: List<CartLine>,
        notes: String?,
        checkout: Map<String, Double>? = null
    ): Order {
        // Each cart line becomes an object of menu item id, quantity, isFoc and
        // specialInstructions under orderItems.
        val body = mapOf(
            "tableId" to tableId, "isTakeaway" to isTakeaway, "waiterId" to waiterId,
            "notes" to notes, "checkout" to checkout,
            "orderItems" to lines.map { mapOf(
                "menuItemId" to it.item.id,
                "quantity" to it.quantity,
                "isFoc" to it.isFoc,
                "specialInstructions" to it.instructions
            ) }
        )
        return gson.fromJson(call("api/orders", shopId, "POST", body), Order::class.java)
    }
    suspend fun move(shopId: String, orderId: Int, tableId: Int) {
        // The response text is discarded; only a failed status surfaces, as ApiException from
        // call.
        call("api/orders/$orderId/table", shopId, "PUT", mapOf("tableId" to tableId))
    }
    suspend fun requestCheckout(shopId: String, orderId: Int) {
        // Sends the fixed status CheckoutRequested; as with move, only failure is reported.
        call("api/orders/$orderId/status", shopId, "PUT", mapOf("status" to "CheckoutRequested"))
    }
}
