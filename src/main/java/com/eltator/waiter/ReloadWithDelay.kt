/*
 * Reloads the current management module's records while setting the busy and error flags. When the
 * Menu module has search text, it waits 300 ms first. A 401 from the API logs the user out, and
 * every other failure is shown as the error message. Cancellation is passed on to the caller.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun reloadWithDelay(
    vm: WaiterViewModel,
    moduleState: MutableState<ManagementModule>,
    searchState: MutableState<String>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
    recordsState: MutableState<List<JsonObject>>,
    path: String,
    ui: UiState,
    menuCategoryIdState: MutableState<String>,
    selectedFilterState: MutableState<String>,
    menuPageSize: Int,
    menuPageState: MutableIntState,
    selectedBusinessDateState: MutableState<LocalDate>,
    menuTotalCountState: MutableIntState,
    lookupsState: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorIdState: MutableState<String>
) {
    if (moduleState.value.title == "Menu" && searchState.value.isNotBlank()) {
        // If the coroutine is cancelled during this pause, the call ends before any state has
        // changed.
        delay(300)
    }
    busyState.value = true
    errorState.value = ""
    if (moduleState.value.title == "Dashboard") {
        // Dashboard records are emptied first, so old rows are not shown while the reload runs.
        recordsState.value = emptyList()
    }
    try {
        reload(vm, path, ui, moduleState, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState)
    } catch (e: CancellationException) {
        // Rethrowing keeps coroutine cancellation working, and the finally block still clears the
        // busy flag.
        throw e
    } catch (e: Exception) {
        if (e is ApiException && e.status == 401) {
            vm.logout()
        }
        errorState.value = e.message ?: "Request failed."
    } finally {
        // This runs after success, failure and cancellation alike, so busy never stays set once it
        // is raised.
        busyState.value = false
    }
}
