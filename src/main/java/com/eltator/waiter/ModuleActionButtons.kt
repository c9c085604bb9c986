/*
 * Draws a module's action buttons in the caller's flow row, choosing them from module.value: add
 * record, add floor on Tables, Print, and CSV Export on Reports. The add buttons never reach the
 * server; they only put an Editor with a path, a POST and fields into editor. Print joins the
 * filter notes and either runs printMenuReport through runManagement for Menu or hands a business
 * report to printBusinessReport. Export fills exportText before launching exportLauncher, and
 * every button is disabled while busy is true.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * This function writes only editor and exportText itself. visible is the filtered row list and
 * records the full one, and which list is used decides what Print and Export cover.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.ModuleActionButtons(
    module: MutableState<ManagementModule>,
    selectedFloorId: MutableState<String>,
    floors: List<JsonObject>,
    editor: MutableState<Editor?>,
    busy: MutableState<Boolean>,
    selectedBusinessDate: MutableState<LocalDate>,
    records: MutableState<List<JsonObject>>,
    report: MutableState<String>,
    days: MutableState<String>,
    menuCategoryId: MutableState<String>,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloor: JsonObject?,
    selectedFilter: MutableState<String>,
    search: MutableState<String>,
    scope: CoroutineScope,
    error: MutableState<String>,
    vm: WaiterViewModel,
    ui: UiState,
    context: Context,
    exportText: MutableState<String>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    visible: List<JsonObject>,
) {
    // Singleton modules and modules without fields can't add records.
    if (module.value.fields.isNotEmpty() && !module.value.singleton) {
        // A new table starts on the selected floor, or the first floor if none is selected. A
        // floor id that isn't numeric gives a null floorId.
        FilledTonalButton(
            onClick = { val blank = JsonObject(); if (module.value.title == "Tables") blank.addProperty("floorId", selectedFloorId.value.ifBlank { floors.firstOrNull()?.text("id").orEmpty() }.toIntOrNull()); editor.value = Editor(if (module.value.title == "Tables") "Add table" else "Add ${module.value.title.lowercase()}", module.value.path, "POST", module.value.fields, blank) },
            enabled = !busy.value && (module.value.title != "Tables" || floors.isNotEmpty()),
        ) { ModuleButtonContent(module.value) }
    }
    // Floors can only be added from the Tables screen.
    if (module.value.title == "Tables") {
        // Unlike the add-table button, this one stays enabled when there are no floors, so the
        // first floor can always be created. It passes no starting values.
        OutlinedButton(
            onClick = { editor.value = Editor("Add floor", "floors", "POST", listOf(field("name", "Floor name"))) },
            enabled = !busy.value,
        ) { ManagementLabel("Add floor") }
    }

    // Print only prints the visible, filtered rows, except on Dashboard and Settings, which print
    // every record. The notes joined here label the printout, or read "All records" when no filter
    // applies.
    OutlinedButton(
        onClick = {
            val filterNotes = buildList {
                // Notes follow a fixed order: date, report, category, floor, status, search. For
                // example, floor Main with status Open joins to "Floor: Main  ·  Status: Open".
                // LocalDate prints as year-month-day.
                if (module.value.title == "Dashboard") add("Date: ${selectedBusinessDate.value}")
                // The day range is only added for reports that take one.
                if (module.value.title == "Reports") add("${reportChoices.entries.firstOrNull { it.value == report.value }?.key.orEmpty()}${if (report.value in listOf("sales-summary", "waiter-kpis")) " · Last ${days.value} days" else ""}")
                // If no category has that id, the note reads "Category: " and still passes the
                // blank filter. Only the Reports note can be fully blank, which happens when
                // report matches no choice and takes no day range.
                if (module.value.title == "Menu" && menuCategoryId.value.isNotBlank()) add("Category: ${lookups.value["categories"].orEmpty().firstOrNull { it.text("id") == menuCategoryId.value }?.text("name").orEmpty()}")
                // The floor note is added on any module whenever a floor object is passed, not
                // only on Tables.
                if (selectedFloor != null) add("Floor: ${selectedFloor.text("name")}")
                // "All" is the status that means no filter, so it adds no note.
                if (selectedFilter.value != "All") add("Status: ${selectedFilter.value}")
                // The search text is copied as typed, surrounding spaces included.
                if (search.value.isNotBlank()) add("Search: ${search.value}")
            }.filter { it.isNotBlank() }.joinToString("  ·  ").ifBlank { "All records" }
            if (module.value.title == "Menu") runManagement(scope, busy, vm, error) { printMenuReport(vm, ui, context, filterNotes, menuCategoryId, selectedFilter, search, module, lookups, report) }
            else printBusinessReport(context, businessReportFor(module.value.title, if (module.value.title in listOf("Dashboard", "Settings")) records.value else visible, lookups.value, report.value, filterNotes))
        },
        enabled = records.value.isNotEmpty() && !busy.value,
    ) { ManagementLabel("Print") }

    // Export reads records, not visible, so filters and search do not narrow the CSV. Header cells
    // go through label, while body cells read each raw key, so a value He said "hi" is written as
    // "He said ""hi""". The report key becomes part of the suggested file name.
    if (module.value.title == "Reports") {
        // Columns are the union of keys across all rows, in first-seen order, so rows with
        // different shapes share one header. Every cell is quoted and rows end in CRLF, as CSV
        // expects.
        OutlinedButton(
            onClick = {
                val columns = records.value.flatMap { it.keySet() }.distinct()
                // Wraps a CSV cell in quotes, doubling any embedded quotes.
                fun cell(value: String) = "\"${value.replace("\"", "\"\"")}\""
                exportText.value = (listOf(columns.joinToString(",") { cell(label(it)) }) + records.value.map { row -> columns.joinToString(",") { cell(row.text(it)) } }).joinToString("\r\n")
                exportLauncher.launch("versa-${report.value}.csv")
            },
            enabled = records.value.isNotEmpty() && !busy.value,
        ) { ManagementLabel("Export") }
    }
}
