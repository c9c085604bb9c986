/*
 * Uploads a picked image for a management record: it checks type and size, reads bytes on the IO
 * dispatcher, optimizes them on the Default dispatcher, uploads them, caches them locally, writes
 * the returned URL into the record, saves the record with PUT and reloads the records. Failures
 * become the error text.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun uploadManagementImage(
    context: Context,
    uri: Uri,
    vm: WaiterViewModel,
    ui: UiState,
    target: JsonObject,
    busy: MutableState<Boolean>,
    module: MutableState<ManagementModule>,
    path: String,
    menuCategoryId: MutableState<String>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String>,
    records: MutableState<List<JsonObject>>,
    error: MutableState<String>,
    imageTarget: MutableState<JsonObject?>
) {
    busy.value = true
    try {
        val mediaType = context.contentResolver.getType(uri).orEmpty()
        // A null type becomes empty and is rejected like any type not in the list.
        if (mediaType !in listOf("image/jpeg", "image/png", "image/webp")) throw IllegalArgumentException("Choose a JPEG, PNG or WebP image.")
        val rawImage = withContext(Dispatchers.IO) { readImageBytes(context, uri) }
        // Reject anything above 10 MB before optimizing.
        if (rawImage.size > 10 * 1024 * 1024) throw IllegalArgumentException("Choose an image smaller than 10 MB.")
        val preparedImage = withContext(Dispatchers.Default) { ImageUploadOptimizer.prepare(rawImage, mediaType) }
        val url = vm.api.uploadPreparedImage(ui.shop, preparedImage)
        RestaurantImageCache.store(context, url, preparedImage.bytes, preparedImage.mime)
        // Singleton modules store the URL as logoUrl and save to the module path with no id. Other
        // modules use imageUrl and append the record id, for example api/<path>/42.
        target.addProperty(if (module.value.singleton) "logoUrl" else "imageUrl", url)
        vm.api.call("api/${module.value.path}${if (module.value.singleton) "" else "/${target.text("id")}"}", ui.shop, "PUT", target)
        reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A 401 response logs the user out before the message is set.
        if (exception is ApiException && exception.status == 401) vm.logout()
        error.value = exception.message.orEmpty()
    } finally {
        // This runs on success, failure and cancellation, so the busy flag and image target are
        // always reset.
        busy.value = false
        imageTarget.value = null
    }
}
