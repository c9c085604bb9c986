package com.eltator.waiter

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Any filter other than "All" or "Available" keeps only items whose isAvailable is "false"; a null
 * category or blank search matches everything, and search ignores case.
 */
private suspend fun printMenuReport(vm: WaiterViewModel, ui: UiState, context: Context, filterNotes: String, menuCategoryId: androidx.compose.runtime.MutableState<String?>, selectedFilter: androidx.compose.runtime.MutableState<String>, search: androidx.compose.runtime.MutableState<String>, module: androidx.compose.runtime.MutableState<ManagementModule>, lookups: androidx.compose.runtime.MutableState<Map<String, List<JsonObject>>>, report: androidx.compose.runtime.MutableState<String?>) {
    // Keep only the menu items matching the selected category, availability filter and search text
    val rows = rows(JsonParser.parseString(vm.api.call("api/menuitems", ui.shop) as String))
        .filter { (menuCategoryId.value == null || text(it, "categoryId") == menuCategoryId.value) && (selectedFilter.value == "All" || text(it, "isAvailable") == (selectedFilter.value == "Available").toString()) && (search.value.isBlank() || recordText(it).contains(search.value.trim(), true)) }
    // The printout holds only the filtered rows.
    printBusinessReport(context, businessReportFor(module.value.title, rows, lookups.value, report.value, filterNotes))
}
