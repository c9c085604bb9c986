/*
 * Saves an edited menu item with its ingredient list through a PUT, clears the recipe state, and
 * then reloads the current module. Exceptions from the save or the reload are not caught here, so
 * they reach the caller.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate

internal suspend fun saveItemAndReload(
    item: JsonObject,
    ingredients: JsonArray,
    vm: WaiterViewModel,
    ui: UiState,
    recipeState: MutableState<JsonObject?>,
    path: String,
    moduleState: MutableState<ManagementModule>,
    menuCategoryIdState: MutableState<String>,
    selectedFilterState: MutableState<String>,
    searchState: MutableState<String>,
    menuPageSize: Int,
    menuPageState: MutableIntState,
    selectedBusinessDateState: MutableState<LocalDate>,
    menuTotalCountState: MutableIntState,
    lookupsState: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorIdState: MutableState<String>,
    recordsState: MutableState<List<JsonObject>>
) {
    // The ingredients are added to the caller's own item object, so that object is changed as
    // well.
    item.add("ingredients", ingredients)
    // The endpoint comes from the item's id, so id "42" gives "api/menuitems/42".
    vm.api.call("api/menuitems/" + item.text("id"), ui.shop, "PUT", item)
    // This is cleared only after the PUT returns, so a failed save leaves the recipe set.
    recipeState.value = null
    reload(vm, path, ui, moduleState, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState)
}
