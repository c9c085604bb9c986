package com.eltator.waiter

import android.content.Context
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Any filter other than "All" or "Available" keeps only items whose isAvailable is "false"; a blank
 * category or blank search matches everything, and search ignores case.
 */
internal suspend fun printMenuReport(vm: WaiterViewModel, ui: UiState, context: Context, filterNotes: String, menuCategoryId: MutableState<String>, selectedFilter: MutableState<String>, search: MutableState<String>, module: MutableState<ManagementModule>, lookups: MutableState<Map<String, List<JsonObject>>>, report: MutableState<String>) {
    // Keep only the menu items matching the selected category, availability filter and search text
    val rows = JsonParser.parseString(vm.api.call("api/menuitems", ui.shop)).rows()
        .filter { (menuCategoryId.value.isBlank() || it.text("categoryId") == menuCategoryId.value) && (selectedFilter.value == "All" || it.text("isAvailable") == (selectedFilter.value == "Available").toString()) && (search.value.isBlank() || recordText(it).contains(search.value.trim(), true)) }
    // The printout holds only the filtered rows.
    printBusinessReport(context, businessReportFor(module.value.title, rows, lookups.value, report.value, filterNotes))
}

/** Every primitive value of the record joined by spaces, so a search can match any field. */
internal fun recordText(record: JsonObject): String =
    record.entrySet().filter { it.value.isJsonPrimitive }.joinToString(" ") { it.value.asString }
