/*
 * Builds the restaurant management screen: a drawer picks a module, the records the server returns
 * for it are narrowed by floor, status or availability and search, and the edit, confirmation,
 * order detail, checkout, recipe and print sheets open over them. All state is created once here
 * and passed by reference to the app bar, the content, the sheets and the helpers, so a change
 * made by any one of them reaches all the others. Changing a module, report, date, floor or Menu
 * query restarts the load. runManagement wraps every user action with the shared busy and error
 * state, and reload maps each module to its request and writes the answer into records.
 */
package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLEncoder
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The management screen of cashiers, managers and admins: a drawer of managementModules, the app
 * bar, the current module's records, and the dialogs that edit, confirm, show an order, check it
 * out, edit a recipe and print. Every state its parts share is held here.
 */
@Composable
fun ManagementScreen(vm: WaiterViewModel, ui: UiState, onService: () -> Unit) {
    // The selected module, which starts as the first of managementModules; the drawer replaces it,
    // and the load effect and path follow from it.
    val moduleState = remember { mutableStateOf(managementModules.first()) }
    // Fixed Menu page size; reload sends it as pageSize and uses it to work out the last page.
    val menuPageSize = 20
    // Menu pages count from 1, and reload pulls this value back when it is past the last page.
    val menuPageState = remember { mutableIntStateOf(1) }
    // Stays 0 until a Menu page loads; the drawer resets it to 0 when the module changes.
    val menuTotalCountState = remember { mutableIntStateOf(0) }
    val gridState = rememberLazyGridState()
    // The business date that Dashboard, Orders and Expenses requests carry; it starts as today on
    // the device's clock.
    val selectedBusinessDateState = remember { mutableStateOf(LocalDate.now()) }
    // "All" means no filter; any other value is a status or, for Menu, "Available" or
    // "Unavailable".
    val selectedFilterState = remember { mutableStateOf("All") }
    // "" means no floor and all categories.
    val selectedFloorIdState = remember { mutableStateOf("") }
    val menuCategoryIdState = remember { mutableStateOf("") }
    // Set for the whole of every runManagement block; dialogs and buttons use it to refuse a
    // second action while one runs.
    val busyState = remember { mutableStateOf(false) }
    // Holds the last failure message, and "" means none; runManagement clears it before each
    // action.
    val errorState = remember { mutableStateOf("") }
    val searchState = remember { mutableStateOf("") }
    // Reference lists keyed by source name, such as "floors", "settings" and "inventory"; entries
    // are added and never removed.
    val lookupsState = remember { mutableStateOf(emptyMap<String, List<JsonObject>>()) }
    val recordsState = remember { mutableStateOf(emptyList<JsonObject>()) }
    // Starts with the first value of reportChoices, a report name that is placed into the request
    // path.
    val reportState = remember { mutableStateOf(reportChoices.values.first()) }
    // Kept as text and placed unparsed into ?days= for sales-summary and waiter-kpis only.
    val daysState = remember { mutableStateOf("7") }
    val printerSettingsState = remember { mutableStateOf(false) }
    // A non-null value opens the confirmation dialog below; it is cleared on cancel and left to
    // runConfirmation on confirm.
    val confirmationState = remember { mutableStateOf<Confirmation?>(null) }
    val editorState = remember { mutableStateOf<Editor?>(null) }
    // The CSV text of the last export, which the export launcher writes once the user picks a
    // file.
    val exportTextState = remember { mutableStateOf("") }
    // The record whose image is being picked; the image launcher reads it and clears it when the
    // pick is cancelled.
    val imageTargetState = remember { mutableStateOf<JsonObject?>(null) }
    val recipeState = remember { mutableStateOf<JsonObject?>(null) }
    val detailState = remember { mutableStateOf<JsonObject?>(null) }
    val checkoutState = remember { mutableStateOf<JsonObject?>(null) }
    // A non-null document opens the Bluetooth print dialog, and dismissing the dialog clears it.
    val bluetoothDocumentState = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val drawerState = rememberDrawerState(DrawerValue.Closed)

    // Read once per recomposition. With report sales-summary and days 7 the path is
    // reports/sales-summary?days=7; any other report ignores the days.
    val module = moduleState.value
    // Reports load the chosen report, with the day range for the two reports that take one.
    val path = if (module.title == "Reports") {
        "reports/${reportState.value}" + if (reportState.value in listOf("sales-summary", "waiter-kpis")) "?days=${daysState.value}" else ""
    } else module.path
    // reload asks the server for the business date of Orders and Expenses, so the loaded records
    // are that date's records.
    val dateRecords = recordsState.value
    // Empty until the floors lookup loads; reload of Tables replaces this entry.
    val floors = lookupsState.value["floors"].orEmpty()
    // Only Tables uses a floor, and an id that matches no loaded floor gives null, which then
    // shows every record.
    val selectedFloor = if (module.title == "Tables") floors.firstOrNull { it.text("id") == selectedFloorIdState.value } else null
    // Matches a record's floorId against the selected id as text.
    val floorRecords = if (selectedFloor == null) emptyList() else dateRecords.filter { it.text("floorId") == selectedFloorIdState.value }
    val shown = if (selectedFloor == null) dateRecords else floorRecords
    // Menu filters by availability, which the server applies too; the other modules by the statuses their records hold.
    val filters = if (module.title == "Menu") listOf("All", "Available", "Unavailable")
    else listOf("All") + shown.map { it.text("status") }.filter { it.isNotBlank() }.distinct()
    // The server searches the Menu; the other modules are searched here.
    val visible = shown.filter { record ->
        val filter = selectedFilterState.value
        (filter == "All" || if (module.title == "Menu") record.text("isAvailable") == (filter == "Available").toString() else record.text("status") == filter) &&
            (module.title == "Menu" || searchState.value.isBlank() || recordText(record).contains(searchState.value.trim(), true))
    }
    // The largest reportValue across the loaded rows, so rows of revenue 120 and 80 give 120; it
    // is 0 with no rows or outside Reports.
    val reportMaximum = if (module.title == "Reports") dateRecords.maxOfOrNull { reportValue(it) } ?: 0f else 0f

    // CreateDocument asks the user for a new file with the CSV MIME type; uri is null when the
    // picker is cancelled, and then nothing is written.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        // The chosen file gets the text that the export button left in exportTextState.
        if (uri != null) runManagement(scope, busyState, vm, errorState) {
            // The file write runs on the IO dispatcher, off the main thread.
            withContext(Dispatchers.IO) {
                // Kotlin's toByteArray encodes as UTF-8; a null stream writes nothing, and use
                // closes the stream even when the write fails.
                context.contentResolver.openOutputStream(uri)?.use { it.write(exportTextState.value.toByteArray()) }
            }
        }
    }
    // GetContent lets the user pick existing content, which goes to imageTargetState's record.
    val imageLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val target = imageTargetState.value
        // A cancelled pick, or a pick that arrives with no target, only clears the target.
        if (uri == null || target == null) imageTargetState.value = null
        else scope.launch {
            // The upload receives the whole load state and imageTargetState, so it can refresh the
            // records and clear the target itself.
            uploadManagementImage(context, uri, vm, ui, target, busyState, moduleState, path, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState, errorState, imageTargetState)
        }
    }

    // Keyed on ui.waiter, so each sign-in loads the lookups again; with no waiter nothing loads.
    LaunchedEffect(ui.waiter) { ui.waiter?.let { loadLookups(it, vm, ui, lookupsState, errorState) } }
    // A new module, report, day range, business date, floor, menu category or page, or Menu search
    // or availability loads again, cancelling a load still running.
    LaunchedEffect(path, module, selectedBusinessDateState.value, selectedFloorIdState.value, menuCategoryIdState.value, menuPageState.intValue, if (module.title == "Menu") searchState.value else "", if (module.title == "Menu") selectedFilterState.value else "") {
        // Compose cancels the running effect whenever a key changes. Search and filter are keys
        // only for Menu, so in other modules typing filters locally without a request.
        reloadWithDelay(vm, moduleState, searchState, busyState, errorState, recordsState, path, ui, menuCategoryIdState, selectedFilterState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState)
    }
    // A new category or page of the Menu scrolls the grid back to the top.
    LaunchedEffect(menuCategoryIdState.value, menuPageState.intValue) { scrollMenuToTop(gridState, moduleState) }
    // The reference lists that the open form or recipe needs and the lookups lack load when it opens.
    val missingLookups = (editorState.value?.fields.orEmpty().filter { it.kind == "reference" }.map { it.source } +
        listOfNotNull("inventory".takeIf { recipeState.value != null })).distinct().filterNot { it in lookupsState.value }
    // Keyed on the list of missing sources. Once they load, the list is empty and the restarted
    // effect does nothing.
    LaunchedEffect(missingLookups) {
        try {
            // Each source is added to the map as soon as it arrives, so the sources before a
            // failed one stay loaded.
            missingLookups.forEach { source ->
                lookupsState.value = lookupsState.value + (source to JsonParser.parseString(vm.api.call("api/$source", ui.shop)).rows())
            }
        } catch (e: CancellationException) {
            // Rethrown, so a load cancelled by a key change is not shown as an error.
            throw e
        } catch (e: Exception) {
            // A 401 signs out; every failure shows its message, or "Request failed." when it has
            // none.
            if (e is ApiException && e.status == 401) vm.logout()
            errorState.value = e.message ?: "Request failed."
        }
    }

    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                Text("Restaurant management", Modifier.padding(16.dp), style = MaterialTheme.typography.titleMedium)
                // Highlights the item equal to the current module; tapping it always closes the
                // drawer.
                managementModules.forEach { item ->
                    NavigationDrawerItem(
                        label = { Text(item.title) },
                        selected = item == moduleState.value,
                        onClick = {
                            // Another module starts unfiltered on its first page, empty until it loads.
                            if (item != moduleState.value) {
                                moduleState.value = item
                                searchState.value = ""
                                selectedFilterState.value = "All"
                                menuPageState.intValue = 1
                                menuTotalCountState.intValue = 0
                                recordsState.value = emptyList()
                            }
                            scope.launch { drawerState.close() }
                        },
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
        },
    ) {
        // ManagementScreenContent returns a function, which is applied here to the scaffold's
        // padding.
        Scaffold(
            topBar = {
                ManagementScreenAppBarContent(moduleState, scope, drawerState, vm, path, ui, menuCategoryIdState, selectedFilterState, menuPageState, selectedBusinessDateState, menuTotalCountState, selectedFloorIdState, onService, searchState, menuPageSize, lookupsState, recordsState, busyState, errorState)
            },
            content = { padding ->
                ManagementScreenContent(
                    moduleState, menuPageState, gridState, menuTotalCountState, dateRecords, selectedBusinessDateState,
                    selectedFilterState, selectedFloorIdState, floors, selectedFloor, floorRecords, menuCategoryIdState,
                    scope, vm, ui, context, visible, exportLauncher, filters, reportMaximum, imageLauncher, busyState,
                    errorState, searchState, menuPageSize, lookupsState, recordsState, reportState, printerSettingsState,
                    confirmationState, daysState, editorState, exportTextState, imageTargetState, recipeState, detailState,
                )(padding)
            },
        )
    }

    // The first settings row, or null until settings load; only the checkout sheet uses it.
    val settings = lookupsState.value["settings"]?.firstOrNull()
    // The order sheet stays open while detailState holds an order, and dismissing it clears the
    // order.
    detailState.value?.let { order ->
        // Completed and cancelled orders are closed; they can only be printed.
        val canEdit = order.text("status") !in listOf("Completed", "Cancelled")
        // The sheet's whole body is in content, and the trailing action lambda is empty.
        FormSheet(
            title = "Order #${order.text("id")}",
            busy = busyState.value,
            onDismiss = { detailState.value = null },
            content = {
                OrderDetailContent(order, canEdit, order.text("id"), busyState, editorState, confirmationState).Content()
                CheckoutContent(canEdit, order, busyState, checkoutState, lookupsState, bluetoothDocumentState).Content()
            },
        ) {}
    }
    // The checkout sheet takes detailState and checkoutState, so it can close itself and the order
    // sheet under it.
    checkoutState.value?.let { order ->
        CheckoutSheet(order, settings, scope, vm, ui, path, moduleState, menuCategoryIdState, selectedFilterState, menuPageState, selectedBusinessDateState, menuTotalCountState, selectedFloorIdState, busyState, checkoutState, detailState, bluetoothDocumentState, searchState, menuPageSize, lookupsState, recordsState, errorState)
    }
    // The editor receives the current error, so a failed save is shown inside the form, which
    // stays open.
    editorState.value?.let { edit ->
        RecordEditorSheet(edit, vm, ui, lookupsState, busyState, errorState.value, onDismiss = { editorState.value = null }) { body ->
            runManagement(scope, busyState, vm, errorState) {
                // submitEditor receives the load state and editorState and detailState, so it can
                // reload and close the sheets after a save.
                submitEditor(vm, edit, ui, body, selectedFloorIdState, searchState, selectedFilterState, editorState, detailState, path, moduleState, menuCategoryIdState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, recordsState)
            }
        }
    }
    // While a recipe is open, "inventory" is among the missing lookups, so it loads if absent.
    recipeState.value?.let { item ->
        RecipeSheet(item, scope, vm, ui, recipeState, path, moduleState, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState, busyState, errorState)
    }
    // Dismissing is refused while busy, so the dialog of a running request stays up. A failure
    // replaces the default notice, shown in the error colour.
    confirmationState.value?.let { confirm ->
        AlertDialog(
            onDismissRequest = { if (!busyState.value) confirmationState.value = null },
            title = { Text(confirm.title) },
            text = {
                Text(errorState.value.ifBlank { "This change will be saved for the restaurant." },
                    color = if (errorState.value.isBlank()) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error)
            },
            confirmButton = {
                Button(
                    onClick = {
                        runManagement(scope, busyState, vm, errorState) {
                            // runConfirmation receives the load state and confirmationState, so it
                            // can reload and close the dialog.
                            runConfirmation(vm, confirm, ui, confirmationState, detailState, path, moduleState, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState)
                        }
                    },
                    enabled = !busyState.value,
                ) { Text("Confirm") }
            },
            dismissButton = {
                TextButton(onClick = { confirmationState.value = null }, enabled = !busyState.value) { Text("Cancel") }
            },
        )
    }
    // The dialog is shown over every other sheet, since it is composed last.
    bluetoothDocumentState.value?.let { document ->
        BluetoothPrintDialog(document = document, shop = ui.shop, onDismiss = { bluetoothDocumentState.value = null })
    }
}

/**
 * Launches block in scope with busy set and error cleared. A failure shows its message in error,
 * and a 401 also signs out. Cancellation passes through, and busy is cleared on every exit.
 */
internal fun runManagement(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    vm: WaiterViewModel,
    error: MutableState<String>,
    block: suspend () -> Unit
) {
    // Returns at once; the block runs later in scope, and the caller does not wait for it.
    scope.launch {
        // Set before the block runs, so controls enabled by !busy switch off at once.
        busy.value = true
        error.value = ""
        try {
            block()
        } catch (e: CancellationException) {
            // Rethrowing lets the coroutine end as cancelled, with no error message; finally still
            // clears busy.
            throw e
        } catch (e: Exception) {
            if (e is ApiException && e.status == 401) vm.logout()
            error.value = e.message ?: "Request failed."
        } finally {
            // Runs on success, failure and cancellation alike, so busy never stays true after an
            // action.
            busy.value = false
        }
    }
}

/**
 * Loads the current module into records. Every request is a GET under api/ with the shop's
 * X-Shop-Id and the bearer token:
 * - Dashboard: `orders/dashboard?date=YYYY-MM-DD&utcOffsetMinutes=N` (dashboardPath of the business
 *   date); the answer becomes records through dashboardRecords.
 * - Menu: `menuitems?page=P&pageSize=20`, plus `&search=S` when a search is typed,
 *   `&categoryId=C` when a category is chosen and `&available=true|false` when an availability is
 *   chosen (values URL-encoded, pages from 1). The answer is one object
 *   `{"items": [menu items], "totalCount": N}`: items are the page's records and totalCount the
 *   number of items matching search, category and availability on all pages.
 * - Orders and Expenses: `orders?date=YYYY-MM-DD&utcOffsetMinutes=N` and
 *   `shopexpenses?date=YYYY-MM-DD&utcOffsetMinutes=N`, the records of that business date (orders by
 *   their local creation day, expenses by expenseDate), as a JSON array.
 * - Tables: `tables`, an array of every table, and `floors`, an array of floors, each with its
 *   `tables` array; the floors replace lookups["floors"], and a selected floor that is gone is
 *   cleared.
 * - Reports: the path the screen builds, `reports/{report}` with `?days=N` for sales-summary and
 *   waiter-kpis; an array of rows.
 * - Settings: `settings`, one object, which becomes the one record.
 * - Every other module: its path, an array of records.
 * An answer that is a single object becomes one record.
 */
internal suspend fun reload(
    vm: WaiterViewModel,
    path: String,
    ui: UiState,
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
    // Prefixes api/ and parses the whole answer; a body that is not JSON throws out of reload.
    suspend fun get(address: String) = JsonParser.parseString(vm.api.call("api/$address", ui.shop))
    // Form encoding, in which a space becomes + and reserved characters become %XX.
    fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    // Read once, so every request of this load uses the same date.
    val date = selectedBusinessDate.value
    when (module.value.title) {
        "Dashboard" -> records.value = dashboardRecords(get(dashboardPath(date)))
        "Menu" -> {
            // listOfNotNull drops the parts that are not chosen. Page 2, search "cola", no
            // category and filter "Unavailable" give
            // page=2&pageSize=20&search=cola&available=false.
            val query = listOfNotNull(
                "page=${menuPage.intValue}",
                "pageSize=$menuPageSize",
                search.value.trim().takeIf { it.isNotBlank() }?.let { "search=${encode(it)}" },
                menuCategoryId.value.takeIf { it.isNotBlank() }?.let { "categoryId=${encode(it)}" },
                selectedFilter.value.takeIf { it != "All" }?.let { "available=${it == "Available"}" },
            ).joinToString("&")
            // asJsonObject throws when the answer is not an object, so a Menu answer must be the
            // items-and-totalCount object.
            val page = get("$path?$query").asJsonObject
            // A missing items field leaves the page empty.
            records.value = page.get("items")?.rows().orEmpty()
            // A missing or non-integer totalCount falls back to the page's item count. With 41
            // items and page size 20 there are (41+19)/20 = 3 pages, so page 5 becomes 3; with 0
            // items the page becomes 1.
            menuTotalCount.intValue = page.text("totalCount").toIntOrNull() ?: records.value.size
            // A page past the last one, its items deleted, moves back to the last page that exists,
            // which the screen then loads as it does any new page.
            menuPage.intValue = menuPage.intValue.coerceAtMost(maxOf(1, (menuTotalCount.intValue + menuPageSize - 1) / menuPageSize))
        }
        // The same date and offset as the dashboard's.
        "Orders", "Expenses" -> records.value = get("$path?" + dashboardPath(date).substringAfter('?')).rows()
        "Tables" -> {
            // Floors load before the tables, so the floor list and selection are current when the
            // tables arrive.
            val floors = get("floors").rows()
            lookups.value = lookups.value + ("floors" to floors)
            // A floor that is gone resets the selection to "", which shows the tables of every
            // floor.
            if (floors.none { it.text("id") == selectedFloorId.value }) selectedFloorId.value = ""
            // With records replaced only after both requests succeed, a failed floors request
            // leaves the old tables showing.
            records.value = get(path).rows()
        }
        else -> records.value = get(path).rows()
    }
}

/** The figure a report row's bar is drawn to: its revenue, or its sales total. */
internal fun reportValue(record: JsonObject): Float =
    record.text("revenue").ifBlank { record.text("totalAmount") }.toFloatOrNull() ?: 0f
