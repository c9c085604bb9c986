/*
 * Submits an editor form to the API and applies extra state changes for settings and for newly
 * created floors or tables. It then closes the editor and detail, reloads the records and
 * afterwards refreshes any cached lookup list.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.time.LocalDate

internal suspend fun submitEditor(
    vm: WaiterViewModel,
    edit: Editor,
    ui: UiState,
    body: JsonObject,
    selectedFloorId: MutableState<String>,
    search: MutableState<String>,
    selectedFilter: MutableState<String>,
    editor: MutableState<Editor?>,
    detail: MutableState<JsonObject?>,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String>,
    menuPageSize: Int,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    records: MutableState<List<JsonObject>>
) {
    val result = vm.api.call(
        "api/" + edit.path,
        ui.shop,
        edit.method,
        body
    )
    // Saving settings also switches the app language to the submitted language value.
    if (edit.path == "settings") vm.applyLanguage(body.text("language"))
    if (edit.path == "floors" && edit.method == "POST") {
        // A new floor's id is read from the call's response, which must parse as a JSON object, or
        // parsing throws before the editor closes.
        val created = JsonParser.parseString(result).asJsonObject
        selectedFloorId.value = created.text("id")
        search.value = ""
        selectedFilter.value = "All"
    }
    if (edit.path == "tables" && edit.method == "POST") {
        // A new table selects its floor from the submitted body, and search and filter are reset
        // as for a new floor.
        selectedFloorId.value = body.text("floorId")
        search.value = ""
        selectedFilter.value = "All"
    }
    editor.value = null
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
    // Keep the cached lookup list of this module in sync with the reloaded records.
    if (
        module.value.title != "Menu" &&
        lookups.value.containsKey(module.value.path)
    ) {
        // Assigning a new map replaces the state value, and only keys already cached are updated.
        lookups.value = lookups.value + (
            module.value.path to records.value
            )
    }
}
