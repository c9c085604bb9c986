/*
 * Fetches reference lists from the shop's API into a shared map keyed by path, skipping paths that
 * are already cached. Managers get five lists; other staff get only tables and settings. A failure
 * other than cancellation becomes the error text instead of being thrown.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CancellationException

internal suspend fun loadLookups(
    user: Staff,
    vm: WaiterViewModel,
    ui: UiState,
    lookupsState: MutableState<Map<String, List<JsonObject>>>,
    errorState: MutableState<String>
) {
    try {
        val paths = if (user.canManage) {
            listOf("categories", "counters", "floors", "tables", "settings")
        } else {
            listOf("tables", "settings")
        }
        for (path in paths) {
            if (!lookupsState.value.containsKey(path)) {
                val loaded = JsonParser.parseString(vm.api.call("api/$path", ui.shop)).rows()
                // The entry may have been filled while the request was running.
                if (!lookupsState.value.containsKey(path)) {
                    // Assigning a new map, rather than changing the old one, lets the state holder
                    // see the change.
                    lookupsState.value = lookupsState.value + (path to loaded)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A failure stops the loop, but lists already stored stay cached, so a later call fetches
        // only the rest.
        errorState.value = e.message ?: ""
    }
}
