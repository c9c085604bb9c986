/*
 * Sends a confirmed action to the API, then closes the confirmation and detail views and reloads
 * the current records. The request path is the confirmation's path prefixed with "api/". It is
 * sent for the UI's shop with the confirmation's method and body.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject

import java.time.LocalDate

internal suspend fun runConfirmation(
    vm: WaiterViewModel,
    confirm: Confirmation,
    ui: UiState,
    confirmation: MutableState<Confirmation?>,
    detail: MutableState<JsonObject?>,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String>,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String>,
    records: MutableState<List<JsonObject>>
) {
    vm.api.call(
        "api/" + confirm.path,
        ui.shop,
        confirm.method,
        confirm.body
    )
    // These lines run only after the call returns, so if it throws, the confirmation and detail
    // stay open and nothing is reloaded.
    confirmation.value = null
    detail.value = null
    reload(
        vm,
        path,
        ui,
        module,
        menuCategoryId,
        selectedFilter,
        search,
        menuPageSize,
        menuPage,
        selectedBusinessDate,
        menuTotalCount,
        lookups,
        selectedFloorId,
        records
    )
}
