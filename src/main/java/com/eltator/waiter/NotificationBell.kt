/*
 * Shows a bell icon with a badge for pending notifications to waiters who can act as cashier,
 * polls notifications and shop settings, and lets the user approve them from a bottom sheet.
 * NotificationBell creates the state holders and passes them by reference to the sheet content,
 * the item cards and the helper functions, which write them directly. Approvals, the auto-approve
 * toggle and each refresh run under one Mutex, so a poll never interleaves with an approval. The
 * loading and approving flags also stop a new refresh or approval from starting while one is
 * running. A Checkout notification first loads its order and opens a charge review sheet. Setting
 * a print document opens the Bluetooth print dialog.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Renders nothing and starts no polling unless the waiter's canCashier is exactly true; a null
 * waiter counts as false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationBell(
    vm: WaiterViewModel,
    ui: UiState,
    enabled: Boolean = true,
    onApproved: () -> Unit,
) {
    if (ui.waiter?.canCashier != true) return
    // The holders are handed to the sheet and to the functions below, which write them.
    val open = remember { mutableStateOf(false) }
    val pending = remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Keyed on the shop, so switching shops drops the old settings to null until the next refresh
    // fills them.
    val settings = remember(ui.shop) { mutableStateOf<JsonObject?>(null) }
    val loading = remember { mutableStateOf(false) }
    val approving = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val printKitchen = remember { mutableStateOf(false) }
    val printDocument = remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    val checkoutNotification = remember { mutableStateOf<JsonObject?>(null) }
    val checkoutOrder = remember { mutableStateOf<JsonObject?>(null) }
    val checkoutPrint = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // One lock shared by polling, tapping, approving and the auto-approve toggle, so server calls
    // and the writes to pending and settings that follow them happen one sequence at a time.
    val mutationMutex = remember { Mutex() }
    val lifecycleOwner = LocalLifecycleOwner.current

    val polledShop = ui.shop
    val polledWaiterId = ui.waiter?.id
    // Polls notifications while the screen is at least started.
    LaunchedEffect(polledShop, polledWaiterId, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(10_000)
                // A tick is skipped while a tap refresh or an approval is running, so requests do
                // not pile up behind the mutex.
                if (!loading.value && !approving.value) {
                    loading.value = true
                    try {
                        mutationMutex.withLock { refreshNotifications(vm, ui, pending, settings, error) }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so that leaving STARTED or a key change ends
                        // the loop instead of being shown as an error.
                        throw e
                    } catch (e: Exception) {
                        reportFailure(vm, error, e)
                    } finally {
                        loading.value = false
                    }
                }
            }
        }
    }

    // Opening the sheet also triggers a refresh right away rather than waiting for the next poll
    // tick.
    IconButton(
        onClick = {
            open.value = true
            refreshPending(scope, mutationMutex, vm, ui, settings, pending, loading, approving, error)
        },
        enabled = enabled,
    ) {
        // The badge shows the pending count, for example "3" for three notifications. With none
        // pending it shows a plain dot only if the last refresh or action left an error, and
        // otherwise nothing.
        BadgedBox(badge = {
            if (pending.value.isNotEmpty()) Badge { Text(pending.value.size.toString()) }
            else if (error.value.isNotBlank()) Badge()
        }) {
            Icon(
                if (pending.value.isEmpty()) Icons.Outlined.Notifications
                else Icons.Filled.NotificationsActive,
                "Notifications",
            )
        }
    }

    if (open.value) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { if (!approving.value) open.value = false },
            sheetState = sheetState,
        ) {
            // The sheet content gets the same holders, so its buttons update the badge, the
            // checkout sheet and the print dialog below.
            with(
                NotificationBellSheetContent(
                    settings, scope, mutationMutex, vm, ui, onApproved, pending, loading, approving, error, open,
                    checkoutNotification, checkoutOrder, printKitchen, printDocument, checkoutPrint,
                ),
            ) { Content() }
        }
    }

    // The checkout sheet appears only when reviewApproval has stored both the notification and its
    // loaded order. Dismissing it clears both, and confirming passes the reviewed charges on to
    // approve.
    checkoutNotification.value?.let { notification ->
        checkoutOrder.value?.let { order ->
            NotificationCheckoutSheet(
                order = order,
                settings = settings.value,
                busy = approving.value,
                error = error.value,
                print = checkoutPrint.value,
                onDismiss = {
                    checkoutNotification.value = null
                    checkoutOrder.value = null
                },
            ) { charges ->
                approve(
                    notification, checkoutPrint.value, charges, settings, scope, mutationMutex, vm, ui, onApproved,
                    pending, approving, error, checkoutNotification, checkoutOrder, printKitchen, printDocument,
                )
            }
        }
    }

    // The print dialog stays composed while a document is set. The kitchen flag written by approve
    // is passed along with it, and dismissing clears the document.
    printDocument.value?.let { document ->
        BluetoothPrintDialog(
            document = document,
            shop = ui.shop,
            kitchen = printKitchen.value,
            onDismiss = { printDocument.value = null },
        )
    }
}

/**
 * Makes two sequential calls. pending is replaced before settings are fetched, so a failure on the
 * second call leaves the new list with the old settings and the previous error text. The error is
 * cleared only after both calls succeed.
 */
private suspend fun refreshNotifications(
    vm: WaiterViewModel,
    ui: UiState,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
) {
    val notifications = vm.api.call("api/notifications", ui.shop)
    pending.value = JsonParser.parseString(notifications).rows()
    val latestSettings = vm.api.call("api/settings", ui.shop)
    settings.value = JsonParser.parseString(latestSettings).rows().firstOrNull()
    error.value = ""
}

/**
 * A 401 status logs the waiter out, and any failure puts its message, or a fixed fallback, into
 * the shared error text.
 */
private fun reportFailure(vm: WaiterViewModel, error: MutableState<String>, exception: Exception) {
    if (exception is ApiException && exception.status == 401) {
        vm.logout()
    }
    error.value = exception.message ?: "Notifications could not be updated."
}

internal fun refreshPending(
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    settings: MutableState<JsonObject?>,
    pending: MutableState<List<JsonObject>>,
    loading: MutableState<Boolean>,
    approving: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Returns without launching when a refresh or an approval is already running.
    if (loading.value || approving.value) return
    scope.launch {
        loading.value = true
        try {
            mutex.withLock { refreshNotifications(vm, ui, pending, settings, error) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportFailure(vm, error, e)
        } finally {
            loading.value = false
        }
    }
}

/**
 * With a non-null charges map it posts a checkout for the notification's order and closes the
 * checkout sheet; with null it posts an approval for the notification itself. If any step throws,
 * the steps after it are skipped and the error is reported, even when the POST has already
 * succeeded.
 */
private fun approve(
    notification: JsonObject,
    print: Boolean,
    checkout: Map<String, Double>?,
    settings: MutableState<JsonObject?>,
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    onApproved: () -> Unit,
    pending: MutableState<List<JsonObject>>,
    approving: MutableState<Boolean>,
    error: MutableState<String>,
    checkoutNotification: MutableState<JsonObject?>,
    checkoutOrder: MutableState<JsonObject?>,
    printKitchen: MutableState<Boolean>,
    printDocument: MutableState<RestaurantPrintDocument?>,
) {
    // approving is set before launching, so a second tap is refused at once rather than after the
    // coroutine starts.
    if (approving.value) return
    approving.value = true
    scope.launch {
        try {
            mutex.withLock {
                if (checkout != null) {
                    vm.api.call("api/orders/${notification.text("orderId")}/checkout", ui.shop, "POST", checkout)
                    checkoutNotification.value = null
                    checkoutOrder.value = null
                } else {
                    vm.api.call(
                        "api/notifications/${notification.text("id")}/approve",
                        ui.shop,
                        "POST",
                    )
                }
                // The approved notification is removed by id right away, so the badge updates
                // before the refresh returns.
                pending.value = pending.value.filterNot { it.text("id") == notification.text("id") }
                onApproved()
                if (print) {
                    // A non-Checkout approval prints the notification itself as a kitchen ticket.
                    // A Checkout fetches the full order and prints it as a receipt.
                    printKitchen.value = notification.text("type") != "Checkout"
                    val order = if (printKitchen.value) notification
                    else JsonParser.parseString(vm.api.call("api/orders/${notification.text("orderId")}", ui.shop))
                            .asJsonObject
                    printDocument.value = receiptDocument(order, settings.value, printKitchen.value)
                }
                // Called directly because the Mutex is not reentrant. refreshPending would also
                // return early here, since approving is still true.
                refreshNotifications(vm, ui, pending, settings, error)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportFailure(vm, error, e)
        } finally {
            approving.value = false
        }
    }
}

/**
 * Sends the auto-approve flag with PUT and then refreshes under the same lock. It uses the
 * approving flag, so the approve buttons are disabled during the change and a toggle is refused
 * while an approval runs.
 */
internal fun setAutoApprove(
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    approving: MutableState<Boolean>,
    onApproved: () -> Unit,
    pending: MutableState<List<JsonObject>>,
    settings: MutableState<JsonObject?>,
    error: MutableState<String>,
    enabled: Boolean,
) {
    if (approving.value) return
    approving.value = true
    scope.launch {
        try {
            mutex.withLock {
                vm.api.call(
                    "api/settings/auto-approve",
                    ui.shop,
                    "PUT",
                    mapOf("enabled" to enabled),
                )
                refreshNotifications(vm, ui, pending, settings, error)
                onApproved()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            reportFailure(vm, error, e)
        } finally {
            approving.value = false
        }
    }
}

// The table, or takeaway, and the order number of a pending notification.
internal fun JsonObject.notificationTitle(): String =
    (if (text("isTakeaway") == "true") "Takeaway" else "Table ${text("tableNumber")}") + " · Order #${text("orderId")}"

/** One pending notification in the bell sheet, with Approve and Approve and print. */
@Composable
internal fun NotificationItem(
    order: JsonObject,
    settings: MutableState<JsonObject?>,
    scope: CoroutineScope,
    mutex: Mutex,
    vm: WaiterViewModel,
    ui: UiState,
    onApproved: () -> Unit,
    pending: MutableState<List<JsonObject>>,
    approving: MutableState<Boolean>,
    error: MutableState<String>,
    checkoutNotification: MutableState<JsonObject?>,
    checkoutOrder: MutableState<JsonObject?>,
    printKitchen: MutableState<Boolean>,
    printDocument: MutableState<RestaurantPrintDocument?>,
    checkoutPrint: MutableState<Boolean>,
) {
    // A non-Checkout notification goes straight to approve with no charges. A Checkout loads its
    // order first, outside the mutex, while approving stays true, then stores the order, the print
    // choice and the notification to open the review sheet.
    fun reviewApproval(notification: JsonObject, print: Boolean) {
        if (notification.text("type") != "Checkout") {
            approve(
                notification, print, null, settings, scope, mutex, vm, ui, onApproved, pending, approving, error,
                checkoutNotification, checkoutOrder, printKitchen, printDocument,
            )
            return
        }
        if (approving.value) return
        approving.value = true
        scope.launch {
            try {
                val order = JsonParser.parseString(vm.api.call("api/orders/${notification.text("orderId")}", ui.shop))
                    .asJsonObject
                checkoutOrder.value = order
                checkoutPrint.value = print
                checkoutNotification.value = notification
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(vm, error, e)
            } finally {
                approving.value = false
            }
        }
    }

    Card {
        Column(
            Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The notification type is the card heading, and it also decides which approval
                // path reviewApproval takes.
                Text(
                    order.text("type"),
                    Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                )
                // Both buttons are disabled while any approval or auto-approve change is in
                // progress.
                ElevatedButton(
                    onClick = { reviewApproval(order, false) },
                    enabled = !approving.value,
                ) { Text("Approve") }
            }
            Text(order.notificationTitle(), style = MaterialTheme.typography.titleMedium)
            Button(
                onClick = { reviewApproval(order, true) },
                enabled = !approving.value,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("Approve and print") }
        }
    }
}

/**
 * Charge fields start from the order's values, with a blank value becoming "0", and tax starts
 * from the shop settings. They are keyed on the order, so opening another order resets the edits.
 */
@Composable
private fun NotificationCheckoutSheet(
    order: JsonObject,
    settings: JsonObject?,
    busy: Boolean,
    error: String,
    print: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (Map<String, Double>) -> Unit,
) {
    val takeaway = order.text("isTakeaway") == "true"
    var tableCharge by remember(order) { mutableStateOf(order.text("tableCharge").ifBlank { "0" }) }
    var serviceCharge by remember(order) { mutableStateOf(order.text("serviceCharge").ifBlank { "0" }) }
    var deliveryFee by remember(order) { mutableStateOf(order.text("deliveryFee").ifBlank { "0" }) }
    var discount by remember(order) { mutableStateOf(order.text("discountPercent").ifBlank { "0" }) }
    var tax by remember(order) { mutableStateOf(settings?.text("taxRate")?.ifBlank { "0" } ?: "0") }
    // Text that fails to parse becomes NaN, which fails validation. The delivery fee counts only
    // for takeaway orders; for table orders it is always 0.0, whatever the field holds.
    val charges = mapOf(
        "tableCharge" to (tableCharge.toDoubleOrNull() ?: Double.NaN),
        "serviceCharge" to (serviceCharge.toDoubleOrNull() ?: Double.NaN),
        "deliveryFee" to (if (takeaway) deliveryFee.toDoubleOrNull() ?: Double.NaN else 0.0),
        "discountPercent" to (discount.toDoubleOrNull() ?: Double.NaN),
        "taxRate" to (tax.toDoubleOrNull() ?: Double.NaN),
    )
    // Valid only when every charge is finite and at least zero, and discount and tax are at most
    // 100, so "101" for tax or "-1" for a fee disables the confirm button.
    val valid = charges.values.all { it.isFinite() && it >= 0.0 } &&
        charges.getValue("discountPercent") <= 100.0 &&
        charges.getValue("taxRate") <= 100.0
    // A missing array counts as 0, and a row whose value does not parse adds 0.
    val items = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
    val expenses = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
    // The discount applies only to item subtotals, and tax applies to the whole sum. For example,
    // items 100 with a 10% discount give 90; adding expenses 5, table 2 and service 3 gives 100; a
    // 10% tax then gives 110.
    val grandTotal = (items * (1 - charges.getValue("discountPercent") / 100) + expenses +
        charges.getValue("tableCharge") + charges.getValue("serviceCharge") + charges.getValue("deliveryFee")
        ).let { it * (1 + charges.getValue("taxRate") / 100) }

    FormSheet(
        title = if (takeaway) "Takeaway checkout" else "Checkout · Table ${order.text("tableNumber")}",
        busy = busy,
        onDismiss = onDismiss,
        content = {
            Text("Review charges before approving checkout.")
            val money = KeyboardOptions(keyboardType = KeyboardType.Decimal)
            OutlinedTextField(tableCharge, { tableCharge = it }, label = { Text("Table charge") }, keyboardOptions = money, singleLine = true)
            OutlinedTextField(serviceCharge, { serviceCharge = it }, label = { Text("Service charge") }, keyboardOptions = money, singleLine = true)
            if (takeaway) OutlinedTextField(deliveryFee, { deliveryFee = it }, label = { Text("Delivery fee") }, keyboardOptions = money, singleLine = true)
            OutlinedTextField(discount, { discount = it }, label = { Text("Discount %") }, keyboardOptions = money, singleLine = true)
            OutlinedTextField(tax, { tax = it }, label = { Text("Tax %") }, keyboardOptions = money, singleLine = true)
            Text("Items: " + String.format("%.2f", items))
            if (valid) Text(
                "Grand total: ${settings?.text("currencySymbol").orEmpty()} ${String.format("%.2f", grandTotal)}",
                style = MaterialTheme.typography.titleLarge,
            )
            else Text(
                "Enter non-negative charges and rates from 0 to 100%.",
                color = MaterialTheme.colorScheme.error,
            )
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        },
    ) {
        // The button is enabled only when the charges are valid and no approval is running, so NaN
        // values never reach the checkout call.
        Button(onClick = { onConfirm(charges) }, enabled = valid && !busy) {
            Text(if (print) "Approve and print" else "Approve")
        }
    }
}
