/*
 * Runs the waiter app's Compose UI. The activity applies a stored language before it is created,
 * then WaiterApp chooses between the login, management, tables and ordering screens from the view
 * model's UiState and a few local flags. State flows one way, out of WaiterViewModel.ui, and
 * screens call view-model methods such as refresh, clockIn, logout, releasePaidTable and
 * requestCheckout to change it. Local choices like the open table, management mode, cart and
 * search live in remember or rememberSaveable and are keyed so that a new waiter session or a
 * different table starts fresh. For takeaway, MenuOrderScreen watches a print order id, loads that
 * order and the shop settings through vm.api, and hands the built receipt to a Bluetooth print
 * dialog.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * The single activity: it applies the saved locale and then hosts WaiterApp as its whole content.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The same preferences file that WaiterApp writes the language and shop id to; a missing
        // language key reads as an empty string and is skipped below.
        val preferences = getSharedPreferences("versa_waiter", MODE_PRIVATE)
        val language = preferences.getString("language", "")
        // The locale is applied only when a language is stored and differs from the current
        // application locales, so launching with the same language does not set it again.
        if (!language.isNullOrBlank() &&
            AppCompatDelegate.getApplicationLocales().toLanguageTags() != language
        ) {
            AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(language)
            )
        }
        // The locale is set before super.onCreate, so the first composition already resolves
        // string resources in the chosen language.
        super.onCreate(savedInstanceState)
        setContent { WaiterApp() }
    }
}

private val LoginFieldBorder = Color(0xFF6D7A80)

/**
 * Chooses what Back does, with the open table first in priority. Examples: a table is open gives
 * CLOSE_TABLE whatever the other flags are; no table, a cashier, and not in management gives
 * OPEN_MANAGEMENT; no table and either a non-cashier or a cashier already in management gives
 * CONFIRM_EXIT.
 */
fun backNavigation(
    selectedTable: Boolean,
    canCashier: Boolean,
    management: Boolean,
): BackNavigation = when {
    selectedTable -> BackNavigation.CLOSE_TABLE
    canCashier && !management -> BackNavigation.OPEN_MANAGEMENT
    else -> BackNavigation.CONFIRM_EXIT
}

// White text with orange focus accents for the login form fields.
@Composable
internal fun loginFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Orange,
    focusedBorderColor = Orange,
    unfocusedBorderColor = LoginFieldBorder,
    focusedLabelColor = Orange,
    unfocusedLabelColor = LoginFieldHint,
    focusedSupportingTextColor = LoginFieldHint,
    unfocusedSupportingTextColor = LoginFieldHint,
)

/**
 * Root screen switch: login while no waiter is signed in, then Management for cashiers in
 * management mode, otherwise the tables list or the ordering screen for the selected table, plus
 * the exit confirmation dialog on top.
 */
@Composable
fun WaiterApp(vm: WaiterViewModel = viewModel()) {
    // Lifecycle-aware collection stops reading the view model's flow while the activity is below
    // STARTED, and every emission recomposes the branches below.
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Remembered so the preferences object is looked up once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE) }
    // Seeded from the stored shop_id, or an empty string when none is stored; rememberSaveable
    // keeps it across activity recreation, such as the one a locale change can cause.
    var savedShop by rememberSaveable { mutableStateOf(prefs.getString("shop_id", "") ?: "") }
    // Plain remember, so the open table is not restored after the activity is recreated.
    var selectedTable by remember { mutableStateOf<Table?>(null) }
    var confirmExit by remember { mutableStateOf(false) }
    // Null when the context is not an Activity; it is used only to finish the app from the exit
    // dialog.
    val activity = context as? Activity
    // Persist the chosen language and apply it as the app locale.
    LaunchedEffect(ui.language) {
        // A blank language means none has been chosen, so nothing is stored and the current locale
        // is kept.
        if (ui.language.isNotBlank()) {
            // Stored so that MainActivity.onCreate can apply the same language before the next
            // launch draws anything.
            prefs.edit().putString("language", ui.language).apply()
            // Same check as in onCreate: the locale is set only when the tag actually changes.
            if (AppCompatDelegate.getApplicationLocales().toLanguageTags() != ui.language) {
                AppCompatDelegate.setApplicationLocales(
                    LocaleListCompat.forLanguageTags(ui.language)
                )
            }
        }
    }
    // Cashiers start in Management; reset on every session change.
    var management by remember(ui.waiter?.id) { mutableStateOf(true) }
    // Close the table whenever the session changes (login/logout).
    LaunchedEffect(ui.waiter?.id) { selectedTable = null }

    // Back is contextual: close the open table, return a cashier to Management, or ask before exiting.
    BackHandler(enabled = ui.waiter != null) {
        // The handler is enabled only while someone is signed in, so on the login screen Back
        // falls through to the system. canCashier is compared with true because waiter can be
        // null.
        when (backNavigation(selectedTable != null, ui.waiter?.canCashier == true, management)) {
            BackNavigation.CLOSE_TABLE -> selectedTable = null
            BackNavigation.OPEN_MANAGEMENT -> management = true
            BackNavigation.CONFIRM_EXIT -> confirmExit = true
        }
    }

    // The login callback receives the shop id the user entered; it is written both to the saveable
    // state and to preferences so it prefills the login form next time.
    if (ui.waiter == null) {
        LoginScreen(vm, ui, savedShop) { shop ->
            savedShop = shop
            prefs.edit().putString("shop_id", shop).apply()
        }
    } else if (ui.waiter!!.canCashier && management) {
        // Leaving Management only flips the local flag, which drops through to the tables branch.
        ManagementScreen(vm, ui) { management = false }
    } else {
        // Takeaway opens the ordering screen with a placeholder table whose id is 0, and
        // MenuOrderScreen treats id 0 as takeaway mode. Choosing Manage from the tables sets
        // management again, but only cashiers reach the Management branch.
        selectedTable?.let { t ->
            MenuOrderScreen(t, ui, vm) { selectedTable = null }
        } ?: TablesScreen(vm, ui, onSelectTable = { selectedTable = it },
            onTakeaway = { selectedTable = Table(0, 0, 0, "Takeaway") },
            onManagement = { management = true })
    }

    // Exit calls finish on the activity only when the context cast succeeded; Stay or an outside
    // tap just clears the flag.
    if (confirmExit) {
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                TextButton(onClick = { activity?.finish() }) {
                    Text(stringResource(R.string.action_exit))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }) {
                    Text(stringResource(R.string.action_stay))
                }
            },
            title = { Text(stringResource(R.string.exit_app_title)) },
            text = { Text(stringResource(R.string.exit_app_body)) },
        )
    }
}

/**
 * Tables overview: a top bar with shift toggle, refresh, management and overflow actions, an
 * always-present takeaway button, floor filter chips and a grid of table cards. Tapping a card
 * passes that table up to WaiterApp.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun TablesScreen(
    vm: WaiterViewModel,
    ui: UiState,
    onSelectTable: (Table) -> Unit,
    onTakeaway: () -> Unit,
    onManagement: () -> Unit,
) {
    val floors = ui.floors
    // Keyed on floors, so a new floors list resets the selection to the first floor's id, or to 0
    // when there are no floors, which the grid filter treats as showing every table.
    var floorId by remember(floors) { mutableIntStateOf(floors.firstOrNull()?.id ?: 0) }
    // Controls the overflow menu holding Switch venue and Sign out.
    var showMore by remember { mutableStateOf(false) }
    // Re-pull the data every 4 s so the screen stays live without pressing refresh.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the loop starts once and runs until the screen leaves composition,
        // which cancels it inside delay. The delay comes first, so the first automatic refresh
        // happens 4 s after the screen opens.
        while (true) {
            delay(4000)
            vm.autoRefresh()
        }
    }

    // The shift chip toggles on the shift state: On clocks out and Off clocks in, and its label
    // shows the waiter's full name, falling back to a generic on-shift text.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Versa Waiter", fontWeight = FontWeight.SemiBold)
                        Text(
                            ui.shop, fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                actions = {
                    AssistChip(
                        onClick = {
                            when (ui.myShift) {
                                is ShiftState.On -> vm.clockOut()
                                is ShiftState.Off -> vm.clockIn()
                            }
                        },
                        label = {
                            Text(when (ui.myShift) {
                                is ShiftState.On -> "🟢 ${ui.waiter?.fullName ?: "On shift"}"
                                is ShiftState.Off -> "⚪ Off shift"
                            })
                        },
                    )
                    TextButton(onClick = { vm.refresh() }) { Text("Refresh") }
                    if (ui.waiter?.canCashier == true) OutlinedButton(onClick = onManagement) { Text("Manage") }
                    Box {
                        // The "⋮" button only opens the menu; both items close it before calling
                        // the view model, so it does not stay open over the next screen.
                        TextButton(onClick = { showMore = true }) { Text("⋮") }
                        // Dismissing by an outside tap just closes the menu without any action.
                        DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                            DropdownMenuItem(
                                text = { Text("Switch venue") },
                                onClick = { showMore = false; vm.changeShop() },
                            )
                            DropdownMenuItem(
                                text = { Text("Sign out") },
                                onClick = { showMore = false; vm.logout() },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Takeaway is always visible.
            Button(
                onClick = onTakeaway,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(52.dp),
            ) { Text("🧾  Takeaway / pickup") }

            // Floor chips
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                // One chip per floor, with no "all floors" chip, so floor 0 is selected only in
                // the cases described above.
                items(ui.floors) { f ->
                    FilterChip(
                        selected = f.id == floorId,
                        onClick = { floorId = f.id },
                        label = { Text(f.name) },
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }

            // Adaptive columns fit as many 150 dp cells as the width allows, so tablets show more
            // tables per row.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
            ) {
                // Floor id 0 shows the tables of every floor.
                val filtered = ui.tables.filter { floorId == 0 || it.floorId == floorId }
                // Keyed by table id, so cards keep their identity when the 4-second refresh
                // delivers a new list.
                items(filtered, key = { it.id }) { table ->
                    TableCard(table, onClick = { onSelectTable(table) })
                }
            }
        }

        // Placed after the Column inside the Scaffold content, so the progress bar and error
        // dialog draw over the grid.
        LoadingAndError(ui, vm, Modifier.padding(padding))
    }
}

// Draws one table as a tappable card, bordered and tinted in its status color.
@Composable
fun TableCard(table: Table, onClick: (Table) -> Unit) {
    // Each known status gets its own color; any other value, including Available or a blank
    // status, uses the default branch.
    val color = when (table.status) {
        "Reserved" -> Color(0xFF2196F3)
        "OutOfService" -> Color(0xFFF44336)
        "Occupied" -> Color(0xFFFF9800)
        else -> Color(0xFF4CAF50)
    }
    // The whole card is the tap target, and its border uses the status color.
    Card(
        modifier = Modifier
            .padding(7.dp)
            .fillMaxWidth()
            .clickable { onClick(table) },
        border = BorderStroke(2.dp, color)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative and has no content description, because the texts below carry
            // the table number, seats and status.
            Icon(Icons.Default.Restaurant, contentDescription = null, tint = color, modifier = Modifier.size(32.dp))
            Text("Table ${table.tableNumber}", fontWeight = FontWeight.Bold)
            Text("${table.capacity} seats", style = MaterialTheme.typography.bodySmall)
            Text(table.status, color = color, fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Background of the counter tiles in the counter picker.
 */
private val CounterCard = Color(0xFFEFF6FF)
/**
 * Fill behind the counter initials badge.
 */
private val CounterBlue = Color(0xFF1F6FB2)
/**
 * Highlights the selected category button.
 */
private val OrangeAccent = Color(0xFFF78E32)

/**
 * Ordering screen for one table, or for takeaway when table.id is 0. The user first picks a
 * counter, then filters its items by category and search and taps items or scans barcodes into a
 * local cart. The cart dialog sends the order, the active-order panel offers release and checkout,
 * and for takeaway a receipt is loaded and printed afterwards.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun MenuOrderScreen(table: Table, ui: UiState, vm: WaiterViewModel, onBack: () -> Unit) {
    // Id 0 is the placeholder table that WaiterApp creates for takeaway.
    val takeawayMode = table.id == 0
    // Search, category and counter are saveable and keyed on table.id, so they survive recreation
    // and start empty for each table. The state objects are kept, and not only their delegates, so
    // backToCounters and selectCounter can reset all three together.
    val searchState = rememberSaveable(table.id) { mutableStateOf("") }
    var search by searchState
    val categoryIdState = rememberSaveable(table.id) { mutableIntStateOf(0) }
    var categoryId by categoryIdState
    val selectedCounterState = rememberSaveable(table.id) { mutableStateOf<Int?>(null) }
    var selectedCounter by selectedCounterState
    // Items with no counter are grouped under id 0, so they appear as a counter tile labelled with
    // 0.
    val counters = remember(ui.menu) { ui.menu.groupBy { it.counterId ?: 0 } }
    // Enabled only inside a counter. Being composed later than WaiterApp's handler, it takes
    // precedence while enabled, so Back first returns to the counter list before closing the
    // table.
    BackHandler(selectedCounter != null) { backToCounters(selectedCounterState, categoryIdState, searchState) }
    // Keyed on table.id so each table starts with an empty cart; plain remember, so the cart is
    // not restored after recreation.
    val cart = remember(table.id) { mutableStateOf(listOf<CartLine>()) }
    val showCartState = remember { mutableStateOf(false) }
    var showCart by showCartState
    val confirmCheckoutState = remember { mutableStateOf(false) }
    var confirmCheckout by confirmCheckoutState
    // The takeaway order id is saveable while the loaded document is not, so after recreation the
    // effect below reloads the receipt for the same order.
    val takeawayPrintOrderIdState = rememberSaveable { mutableStateOf<Int?>(null) }
    var takeawayPrintOrderId by takeawayPrintOrderIdState
    val takeawayPrintDocumentState = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    var takeawayPrintDocument by takeawayPrintDocumentState
    var takeawayPrintError by remember { mutableStateOf("") }
    var takeawayPrintRetry by remember { mutableIntStateOf(0) }
    // Reruns whenever the order id is set or changed, or Retry bumps takeawayPrintRetry.
    LaunchedEffect(takeawayPrintOrderId, takeawayPrintRetry) {
        // With no order id there is nothing to print and the effect ends at once.
        val orderId = takeawayPrintOrderId ?: return@LaunchedEffect
        // Cleared first so the dialog shows the loading text again during a retry.
        takeawayPrintError = ""
        try {
            // Two blocking fetches in sequence: the order itself, then the shop settings, whose
            // first row is taken whether the response is a single object or an array; with no
            // rows, receiptDocument gets null settings.
            val order = JsonParser.parseString(vm.api.call("api/orders/$orderId", ui.shop)).asJsonObject
            val settings = JsonParser.parseString(vm.api.call("api/settings", ui.shop)).rows().firstOrNull()
            takeawayPrintDocument = receiptDocument(order, settings)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving the screen mid-load stops the effect quietly
            // instead of being shown as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure shows its message, or a generic text when the exception has none,
            // and Retry becomes available.
            takeawayPrintError = e.message ?: "Could not load receipt."
        }
    }
    // Takeaway has no table, so it never shows an active order panel or a release option.
    val tableOrders = if (takeawayMode) emptyList() else ui.orders.filter { it.tableId == table.id }
    val confirmReleaseState = remember(table.id) { mutableStateOf(false) }
    var confirmRelease by confirmReleaseState
    val canReleasePage = canReleasePaidTable(tableOrders)
    // Prefers the first unpaid order and falls back to the first order. Example: orders [A paid, B
    // unpaid] give B; [A paid] gives A; no orders give null.
    val activeOrder = tableOrders.firstOrNull { it.paidAt.isNullOrBlank() } ?: tableOrders.firstOrNull()
    // Case-insensitive; a null status makes this false, so checkout is not treated as requested.
    val checking = activeOrder?.status.equals("CheckoutRequested", true)
    // Empty until a counter is chosen. After that an item must belong to that counter, match the
    // category unless it is 0 (All), and, when search is not blank, contain the search text in its
    // name, description or barcode, ignoring case.
    val filtered = remember(ui.menu, selectedCounter, categoryId, search) {
        ui.menu.filter { item ->
            val counterId = item.counterId ?: 0
            selectedCounter != null &&
                counterId == selectedCounter &&
                (categoryId == 0 || item.categoryId == categoryId) &&
                (
                    search.isBlank() ||
                        item.name.contains(search, true) ||
                        item.description.contains(search, true) ||
                        item.barcode.contains(search, true)
                    )
        }
    }
    // Count sums quantities, not lines: two lines of quantities 2 and 1 give "3 items".
    val count = cart.value.sumOf { it.quantity }
    // Lines with isFoc set add nothing. Example: 2 × 3.50 plus an isFoc line of 1 × 5.00 gives
    // 7.00.
    val total = cart.value.sumOf { if (it.isFoc) 0.0 else it.item.price * it.quantity }

    // The bottom bar always shows the cart summary and Cart button, with a note when checkout has
    // been requested.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (takeawayMode) "Takeaway" else "Table ${table.tableNumber}") },
                navigationIcon = {
                    TextButton(onClick = {
                        if (selectedCounter != null) backToCounters(selectedCounterState, categoryIdState, searchState) else onBack()
                    }) { Text("Back") }
                },
                actions = {},
            )
        },
        bottomBar = {
            Surface(
                modifier = Modifier.navigationBarsPadding(),
                shadowElevation = 10.dp,
            ) {
                Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("$count items", modifier = Modifier.weight(1f))
                    Text(fmt(total), fontWeight = FontWeight.Bold)
                    if (checking) Text("Checkout requested", style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 8.dp))
                    Button(onClick = { showCart = true }, modifier = Modifier.padding(start = 8.dp)) { Text("Cart") }
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            // The panel receives the release and checkout state holders and the cart, so its
            // buttons open the dialogs defined at the end of this function.
            if (activeOrder != null) {
                Surface(Modifier.fillMaxWidth(), color = Color(0xFFFFF3E0)) {
                    ActiveOrderPanel(canReleasePage, confirmReleaseState, ui, activeOrder, checking, cart, confirmCheckoutState)
                }
            }
            // Counter-picker stage: the grid of counter tiles is shown, and return@Column skips
            // the search, categories and items below.
            if (selectedCounter == null) {
                Text("Choose a counter", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                LazyVerticalGrid(
                    GridCells.Adaptive(170.dp),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keys are the counter ids from grouping the menu, so the tiles change
                    // whenever ui.menu changes.
                    items(counters.keys.toList(), key = { it }) { id ->
                        Surface(onClick = { selectCounter(id, selectedCounterState, categoryIdState, searchState) }, shape = RoundedCornerShape(20.dp), color = CounterCard, tonalElevation = 2.dp) {
                            Row(Modifier.padding(18.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(
                                    counterInitials(id),
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.labelLarge,
                                    modifier = Modifier
                                        .padding(end = 14.dp)
                                        .size(52.dp)
                                        .align(Alignment.CenterVertically)
                                        .background(CounterBlue, RoundedCornerShape(12.dp))
                                        .padding(horizontal = 8.dp, vertical = 12.dp),
                                )
                                Text("Counter $id", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    // Shown when the menu is empty, since every item falls into some counter
                    // group.
                    if (counters.isEmpty()) {
                        item { Text("No counters found", modifier = Modifier.padding(16.dp)) }
                    }
                }
                return@Column
            }
            // A second Back inside the counter, doing the same reset as the top bar's Back while a
            // counter is open.
            TextButton(onClick = { backToCounters(selectedCounterState, categoryIdState, searchState) }, modifier = Modifier.padding(horizontal = 12.dp)) { Text("Back") }
            // A scanned barcode submitted with the search action adds the exact match to the cart.
            OutlinedTextField(search, { search = it }, placeholder = { Text("Name, description, barcode") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), singleLine = true, keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search), keyboardActions = KeyboardActions(onSearch = {
                findMenuItemByBarcode(ui.menu, search)?.let { item ->
                    if (!checking && item.isAvailable) {
                        // The lookup runs over the whole menu, not only the selected counter. A
                        // match is added only when checkout is not requested and the item is
                        // available: a new line when it is not yet in the cart, otherwise its
                        // quantity goes up by one. The search is cleared only after an add, so the
                        // next scan starts from an empty field.
                        val quantity = cart.value.firstOrNull { it.item.id == item.id }?.quantity ?: 0
                        cart.value = if (quantity == 0) cart.value + CartLine(item) else cart.value.map { if (it.item.id == item.id) it.copy(quantity = it.quantity + 1) else it }
                        search = ""
                    }
                }
            }))
            // Category row: "All" (id 0) first, then only the categories used by the selected
            // counter's items.
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp)) {
                item {
                    TextButton(onClick = { categoryId = 0 }, modifier = Modifier.heightIn(min = 52.dp)) {
                        Text("All", color = if (categoryId == 0) OrangeAccent else MaterialTheme.colorScheme.onSurface)
                    }
                }
                // Computed from the selected counter's items, so a category with no items in this
                // counter gets no button.
                val categoryIds = counters[selectedCounter].orEmpty().map { it.categoryId }.toSet()
                items(ui.categories.filter { it.id in categoryIds }, key = { it.id }) { c -> TextButton(onClick = { categoryId = c.id }, modifier = Modifier.heightIn(min = 52.dp)) { Text(c.name, color = if (categoryId == c.id) OrangeAccent else MaterialTheme.colorScheme.onSurface) } }
            }
            // The empty message is held back while loading, so it does not appear briefly before
            // the menu arrives.
            if (filtered.isEmpty() && !ui.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("No menu items found") }
            else LazyVerticalGrid(GridCells.Adaptive(155.dp), contentPadding = PaddingValues(8.dp), modifier = Modifier.fillMaxSize()) {
                items(filtered, key = { it.id }) { item ->
                    MenuItemCard(item, cart.value.firstOrNull { it.item.id == item.id }?.quantity ?: 0) {
                        // Same add rule as a barcode scan: nothing happens during checkout or for
                        // unavailable items; otherwise the item's line is incremented or a new
                        // line is appended.
                        if (!checking && item.isAvailable) cart.value = if (cart.value.any { it.item.id == item.id }) cart.value.map { if (it.item.id == item.id) it.copy(quantity = it.quantity + 1) else it } else cart.value + CartLine(item)
                    }
                }
            }
        }
        // Drawn over the content in the same way as on the tables screen.
        LoadingAndError(ui, vm, Modifier.padding(padding))
    }
    // sendOrder receives the cart, the dialog flag and the print order id as state holders, so it
    // can update them after sending; for takeaway the print order id is what starts the receipt
    // effect above.
    if (showCart) CartDialog(table, cart.value, ui.taxRate, ui.loading, onCartChanged = { cart.value = it }, onDismiss = { showCart = false }, onSend = { notes, checkout ->
        sendOrder(vm, table, takeawayMode, cart, onBack, showCartState, takeawayPrintOrderIdState, notes, checkout)
    })
    // Once the receipt is built, the print dialog replaces the loading dialog, and dismissing it
    // goes through clearTakeawayReceipt with onBack and both print state holders.
    takeawayPrintDocument?.let { document ->
        BluetoothPrintDialog(
            document = document,
            shop = ui.shop,
            onDismiss = { clearTakeawayReceipt(onBack, takeawayPrintDocumentState, takeawayPrintOrderIdState) },
        )
    }
    // Shown between setting the order id and receiving the document. It ignores outside taps, and
    // Retry appears only after an error, so the user waits or retries.
    if (takeawayPrintOrderId != null && takeawayPrintDocument == null) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                if (takeawayPrintError.isNotBlank()) {
                    // Incrementing the counter changes the effect's key and reruns the load.
                    TextButton(onClick = { takeawayPrintRetry++ }) { Text("Retry") }
                }
            },
            title = { Text("Takeaway receipt") },
            text = { Text(takeawayPrintError.ifBlank { "Loading receipt..." }) },
        )
    }
    // Needs both the user's request and canReleasePage, so the dialog disappears if a refresh
    // makes the table no longer releasable. Release closes the dialog and passes onBack to
    // releasePaidTable.
    if (confirmRelease && canReleasePage) AlertDialog(
        onDismissRequest = { confirmRelease = false },
        confirmButton = { Button(onClick = { confirmRelease = false; vm.releasePaidTable(table.id, onBack) }, enabled = !ui.loading) { Text("Release") } },
        dismissButton = { TextButton(onClick = { confirmRelease = false }) { Text("Cancel") } },
        title = { Text("Release table?") },
        text = { Text("The table is paid and will be freed for new guests.") },
    )
    // Not shown for Pending orders. Confirming closes the dialog, asks for checkout and leaves the
    // screen at once, without waiting for the result.
    if (confirmCheckout && activeOrder != null && !activeOrder.status.equals("Pending", true)) AlertDialog(
        onDismissRequest = { confirmCheckout = false },
        confirmButton = { Button(onClick = { confirmCheckout = false; vm.requestCheckout(activeOrder.id); onBack() }) { Text("Checkout") } },
        dismissButton = { TextButton(onClick = { confirmCheckout = false }) { Text("Cancel") } },
        title = { Text("Request checkout?") },
        text = { Text("The order will be locked for checkout.") },
    )
}

/**
 * Order review before sending: it shows totals from OrderTotals, asks for the waiter's name and
 * the payment method, and passes an insert statement with its parameters to onSubmit. It reads the
 * cart and does not edit it.
 */
@Composable
fun CartDialog(table: Table, cart: List<CartLine>, taxRate: Double, loading: Boolean, onCartChange: (List<CartLine>) -> Unit, onDismiss: () -> Unit, onSubmit: (String, Map<String, Any?>) -> Unit) {
    // Cash is preselected; Card is the only other option offered below.
    var payment by remember { mutableStateOf("Cash") }
    // Starts empty, and Print stays disabled until a name is typed.
    var waitress by remember { mutableStateOf("") }
    // Recomputed only when the cart, tax rate or table change, not on every keystroke in the name
    // field.
    val totals = remember(cart, taxRate, table) {
        OrderTotals(cart, taxRate, table)
    }
    // Needs at least one line, a non-blank name, and no request running.
    val canSubmit = cart.isNotEmpty() && waitress.isNotBlank() && !loading
    // Shows the rate as a Double, so 5 appears as "Tax (5.0%)".
    val taxLabel = "Tax (${taxRate}%)"
    AlertDialog(onDismissRequest = onDismiss, title = { Text("Checkout order") }, text = {
        Column {
            // Identifies the table by table.id, while the screen title uses tableNumber.
            Text("${totals.quantity} items • ${if (table.id == 0) "Takeaway" else "Table #${table.id}"}")
            OutlinedTextField(waitress, { waitress = it }, label = { Text("Waiter name *") }, modifier = Modifier.fillMaxWidth(), isError = waitress.isBlank())
            Text("Payment", fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp))
            Row { listOf("Cash", "Card").forEach { PaymentOption(it, payment == it) { payment = it } } }
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Row { Text("Subtotal", Modifier.weight(1f)); Text(fmt(totals.subtotal)) }
            Row { Text(taxLabel, Modifier.weight(1f)); Text(fmt(totals.tax)) }
            Row { Text("Total", Modifier.weight(1f), fontWeight = FontWeight.Black); Text(fmt(totals.total), fontWeight = FontWeight.Black) }
        }
    }, confirmButton = {
        Button(onClick = {
            val orders = cart.map {
                // Each line becomes a map for the @orders parameter, with a blank note sent as
                // null. The statement below uses the takeaway form without a tableId when table.id
                // is 0, otherwise the table form with @LastInstTable and disableKitchen 0; the
                // totals and tax rate are written into the statement text.
                mapOf("foc" to it.isFoc, "quantity" to it.quantity, "menuItemId" to it.item.id, "note" to it.note.ifBlank { null })
            }
            // The waiter name and payment method are typed by the user, so they go in as parameters.
            onSubmit(if (table.id == 0)
                "insert into orders(shopId,waitressName,type,paymentMethod,subTotalBeforeDiscount,discountId,totalBeforeTax,salesTaxPercentage,salesTaxId,totalAfterTax,tipPercentage,tipId,totalAfterTip,orders) values(@ShopId,@WaitressName,'instore',@PaymentMethod,'$${totals.subtotal}',null,'$${totals.net}',$taxRate,null,'$${totals.taxed}',0,0,'$${totals.total}',json_compress(@orders))" else
                "insert into orders(shopId,tableId,waitressName,type,disableKitchen,paymentMethod,subTotalBeforeDiscount,discountId,totalBeforeTax,salesTaxPercentage,salesTaxId,totalAfterTax,tipPercentage,tipId,totalAfterTip,orders) values(@ShopId,@LastInstTable,@WaitressName,'instore',0,@PaymentMethod,'$${totals.subtotal}',null,'$${totals.net}',$taxRate,null,'$${totals.taxed}',0,0,'$${totals.total}',json_compress(@orders))", mapOf("orders" to orders, "WaitressName" to waitress, "PaymentMethod" to payment))
        }, enabled = canSubmit) {
            // Shows "Printing..." while a request runs, which is also when canSubmit disables the
            // button.
            Text(if (loading) "Printing..." else "Print")
        }
    }, dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } })
}


/**
 * Menu tile: an image or placeholder with a quantity badge, then name, category and price. A tap
 * anywhere calls onAdd.
 */
@Composable
fun MenuItemCard(item: MenuItem, quantity: Int, onAdd: () -> Unit) {
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth()
            .clickable(onClick = onAdd),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            // A blank imageUrl shows the placeholder box with an icon instead of loading an image.
            if (item.imageUrl.isNotBlank()) {
                CachedRestaurantImage(
                    item.imageUrl,
                    item.name,
                    Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                    ContentScale.Crop
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .background(Color(0xFFFFE0B2)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Restaurant,
                        null,
                        modifier = Modifier.size(42.dp),
                        tint = Orange
                    )
                }
            }
            // The badge appears only once the item is in the cart, showing its cart quantity.
            if (quantity > 0) {
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp),
                    shape = RoundedCornerShape(50),
                    color = Orange
                ) {
                    Text(
                        quantity.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
        }

        Column(Modifier.padding(10.dp)) {
            Text(
                item.name,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            if (item.categoryName.isNotBlank()) {
                Text(item.categoryName, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            }
            // Formatted with the default locale, so the decimal separator follows the device, e.g.
            // "3,50" in some locales.
            Text("%.2f".format(item.price), color = Orange, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}

/** Money with two decimals in the device's locale. */
fun fmt(value: Double): String = "%.2f".format(value)

/** The short label of a counter's tile: C and its id. */
fun counterInitials(id: Int): String = "C$id"

/**
 * Radio button plus label; the caller decides which option is selected.
 */
@Composable
fun PaymentOption(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(end = 12.dp)) {
        RadioButton(selected = selected, onClick = onSelect)
        Text(label)
    }
}

/**
 * The progress bar while a request runs, and the current error until the user dismisses it. In a
 * Scaffold's content, modifier takes its padding, so the bar shows below the top bar.
 */
@Composable
fun LoadingAndError(ui: UiState, vm: WaiterViewModel, modifier: Modifier = Modifier) {
    // The bar takes the caller's modifier, so it sits under the top bar.
    if (ui.loading) LinearProgressIndicator(modifier.fillMaxWidth())
    // Both tapping OK and dismissing call clearError, which hides the dialog once the error is
    // blank.
    if (ui.error.isNotBlank()) AlertDialog(
        onDismissRequest = vm::clearError,
        confirmButton = { TextButton(onClick = vm::clearError) { Text("OK") } },
        text = { Text(ui.error) },
    )
}
