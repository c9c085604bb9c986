/*
 * Lays out the body of a management screen as a column: a progress bar while busy, an error
 * banner, a search field for list modules, and then one lazy grid. The module's title decides
 * which grid rows are added. The constructor takes every value and MutableState from the caller,
 * so this class owns no state of its own. Each composable call reads these holders and hands them
 * down to child composables, which write them. The same holders then drive the next recomposition.
 * A caller whose content lambda takes PaddingValues invokes an instance with its padding.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * The screen's content as a function of the outer padding: a content lambda taking PaddingValues
 * calls an instance with it. Compose does not lower a class that has a composable function type
 * as its supertype, so invoke is a plain operator.
 */
internal class ManagementScreenContent(
    private val moduleState: MutableState<ManagementModule>,
    private val menuPageState: MutableIntState,
    private val gridState: LazyGridState,
    private val menuTotalCountState: MutableIntState,
    private val dateRecords: List<JsonObject>,
    private val selectedBusinessDateState: MutableState<LocalDate>,
    private val selectedFilterState: MutableState<String>,
    private val selectedFloorIdState: MutableState<String>,
    private val floors: List<JsonObject>,
    private val selectedFloor: JsonObject?,
    private val floorRecords: List<JsonObject>,
    private val menuCategoryIdState: MutableState<String>,
    private val scope: CoroutineScope,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val context: Context,
    private val visible: List<JsonObject>,
    private val exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val filters: List<String>,
    private val reportMaximum: Float,
    private val imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val searchState: MutableState<String>,
    private val menuPageSize: Int,
    private val lookupsState: MutableState<Map<String, List<JsonObject>>>,
    private val recordsState: MutableState<List<JsonObject>>,
    private val reportState: MutableState<String>,
    private val printerSettingsState: MutableState<Boolean>,
    private val confirmationState: MutableState<Confirmation?>,
    private val daysState: MutableState<String>,
    private val editorState: MutableState<Editor?>,
    private val exportTextState: MutableState<String>,
    private val imageTargetState: MutableState<JsonObject?>,
    private val recipeState: MutableState<JsonObject?>,
    private val detailState: MutableState<JsonObject?>,
) {
    // Makes an item take the grid's whole row by asking for maxLineSpan. With the adaptive Menu
    // grid, header and control rows therefore sit above the cards instead of beside them. In the
    // single-column layout every span is already one full row. Keeping it in a field hands the
    // grid the same lambda instance on every build.
    private val fullLineSpan: LazyGridItemSpanScope.() -> GridItemSpan = {
        GridItemSpan(maxLineSpan)
    }

    // Reads the current values of the hoisted states during composition, so writing any of them
    // recomposes this call. The order of children in the column and in the grid is the order the
    // user sees them.
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            modifier = Modifier.padding(padding).fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Read once into a local for the progress bar. The grid builder below reads busyState
            // again itself, because it runs later, when the grid composes.
            val busy = busyState.value
            if (busy) {
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            }
            // A message made only of whitespace counts as blank, so it shows no banner.
            if (errorState.value.isNotBlank()) {
                Surface(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.errorContainer,
                ) { ErrorBanner(errorState) }
            }
            // The search field appears only for modules that are not singletons and not the
            // Dashboard.
            if (!moduleState.value.singleton && moduleState.value.title != "Dashboard") {
                val search = searchState.value
                // The keys are the state holders themselves, which stay the same objects across
                // recompositions, so the handler is kept. Reading moduleState.value inside the
                // handler picks up the current module at the moment the user types.
                val onValueChange = remember(moduleState, menuPageState) {
                    { next: String ->
                        searchState.value = next
                        // In the Menu module, a new query sends paging back to page 1. Results are
                        // then shown from the start instead of from a page that may no longer
                        // exist.
                        if (moduleState.value.title == "Menu") {
                            menuPageState.intValue = 1
                        }
                    }
                }
                OutlinedTextField(
                    value = search,
                    onValueChange = onValueChange,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    placeholder = { SearchPlaceholder(moduleState = moduleState) },
                    leadingIcon = { Icon(Icons.Default.Search, null) },
                    trailingIcon = { SearchTrailingIcon(moduleState, menuPageState, searchState) },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                )
            }
            // Adaptive columns fit as many cells of at least 140dp as the width allows. For
            // example, a 360dp width leaves 328dp after the 16dp content padding on each side.
            // With 12dp spacing, (328 + 12) / (140 + 12) rounds down to 2 columns. Every other
            // module uses a single column.
            val columns = if (moduleState.value.title == "Menu") GridCells.Adaptive(140.dp) else GridCells.Fixed(1)
            // Builds the grid's item list as a lambda over LazyGridScope and rebuilds it only when
            // one of the keys changes. Plain values such as visible, floors and selectedFloor are
            // keys, so passing a new list yields a new builder. State holders read inside are read
            // at the moment the grid runs the builder.
            val buildGrid = remember(
                moduleState, menuTotalCountState, dateRecords, selectedBusinessDateState, selectedFilterState,
                selectedFloorIdState, floors, selectedFloor, floorRecords, menuCategoryIdState, menuPageState,
                scope, vm, ui, context, visible, exportLauncher, filters, reportMaximum, imageLauncher,
            ) {
                { itemsBlock: LazyGridScope ->
                    val title = moduleState.value.title
                    // Every module except the Dashboard gets a header row.
                    if (title != "Dashboard") itemsBlock.item(span = fullLineSpan) {
                        ModuleHeader(dateRecords, moduleState, lookupsState, busyState, recordsState, menuTotalCountState, reportState)
                    }
                    // Only the Dashboard, Orders and Expenses modules get the business-date filter
                    // row.
                    if (title in listOf("Dashboard", "Orders", "Expenses")) itemsBlock.item(span = fullLineSpan) {
                        BusinessDateFilters(selectedBusinessDateState, selectedFilterState, busyState)
                    }
                    if (title == "Settings") itemsBlock.item(span = fullLineSpan) {
                        PrinterSettingsCard(printerSettingsState)
                    }
                    if (title == "Tables") itemsBlock.item(span = fullLineSpan) {
                        FloorTables(
                            selectedFloorIdState,
                            selectedFilterState,
                            floors,
                            selectedFloor,
                            floorRecords,
                            recordsState,
                            busyState,
                            confirmationState,
                        )
                    }
                    // The category row for Menu shares menuPageState, so choosing a category can
                    // change paging.
                    if (title == "Menu") itemsBlock.item(span = fullLineSpan) { MenuCategories(menuCategoryIdState, menuPageState, lookupsState) }
                    // Reports always show the controls. The results row is added only once
                    // recordsState holds at least one record.
                    if (title == "Reports") {
                        itemsBlock.item(span = fullLineSpan) { ReportControls(reportState, busyState, daysState) }
                        if (recordsState.value.isNotEmpty()) itemsBlock.item(span = fullLineSpan) {
                            ReportResults(reportState, recordsState)
                        }
                    }
                    // The module-specific content row is added for every module, after the
                    // title-specific rows above it.
                    itemsBlock.item(span = fullLineSpan) {
                        ModuleContent(
                            moduleState,
                            selectedFloorIdState,
                            floors,
                            selectedBusinessDateState,
                            menuCategoryIdState,
                            selectedFloor,
                            selectedFilterState,
                            scope,
                            vm,
                            ui,
                            context,
                            visible,
                            exportLauncher,
                            editorState,
                            busyState,
                            reportState,
                            daysState,
                            lookupsState,
                            searchState,
                            errorState,
                            recordsState,
                            exportTextState,
                        )
                    }
                    // Chips appear only when there are at least two filters. A single filter would
                    // give nothing to choose between.
                    if (filters.size > 1) itemsBlock.item(span = fullLineSpan) {
                        FilterChips(filters, selectedFilterState, moduleState, menuPageState)
                    }
                    // The loading placeholder shows only while busy with no records loaded. If
                    // records are already present, they stay on screen during a reload.
                    if (busyState.value && recordsState.value.isEmpty()) itemsBlock.item(span = fullLineSpan) {
                        LoadingPlaceholder(moduleState = moduleState)
                    }
                    // The Tables case comes first. With a floor selected, no records on that floor
                    // and no load running, the floor notice is shown and the general empty state
                    // is skipped, even if visible is also empty. While busy, both notices are
                    // suppressed, so neither one flashes during loading.
                    if (title == "Tables" && selectedFloor != null && floorRecords.isEmpty() && !busyState.value) {
                        itemsBlock.item(span = fullLineSpan) { NoFloorNotice(selectedFloor) }
                    } else if (visible.isEmpty() && !busyState.value) {
                        itemsBlock.item(span = fullLineSpan) {
                            EmptyState(
                                selectedFilterState,
                                selectedBusinessDateState,
                                menuCategoryIdState,
                                menuPageState,
                                moduleState,
                                searchState,
                            )
                        }
                    }
                    // Each visible record becomes one grid cell with the default span of one. In
                    // Menu the records flow into the adaptive columns; elsewhere each record takes
                    // a row. No key is given, so items are identified by position.
                    itemsBlock.items(visible) { item ->
                        VisibleItem(
                            item = item,
                            scope = scope,
                            vm = vm,
                            exportLauncher = exportLauncher,
                            selectedBusinessDateState = selectedBusinessDateState,
                            context = context,
                            reportMaximum = reportMaximum,
                            moduleState = moduleState,
                            busyState = busyState,
                            lookupsState = lookupsState,
                            exportTextState = exportTextState,
                            errorState = errorState,
                            reportState = reportState,
                            recordsState = recordsState,
                            imageLauncher = imageLauncher,
                            editorState = editorState,
                            imageTargetState = imageTargetState,
                            recipeState = recipeState,
                            confirmationState = confirmationState,
                            detailState = detailState,
                        )
                    }
                    // The pager appears only when the Menu's total count is larger than one page.
                    // For example, with a page size of 20, a total of 45 shows the pager, while a
                    // total of exactly 20 does not.
                    if (title == "Menu" && menuTotalCountState.intValue > menuPageSize) itemsBlock.item(span = fullLineSpan) {
                        MenuPager(menuPageSize, menuTotalCountState, menuPageState, busyState)
                    }
                }
            }
            // gridState comes from the caller, so the scroll position lives outside this object
            // and is kept when a new instance is built. The 16dp content padding is also the width
            // subtracted before adaptive columns are counted.
            LazyVerticalGrid(
                columns = columns,
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = buildGrid,
            )
        }
    }
}
