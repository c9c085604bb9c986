package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Composable
fun NotificationBell(
    vm: WaiterViewModel,
    ui: UiState,
    enabled: Boolean = true,
    onApproved: () -> Unit,
) {
    // Nothing is shown or polled unless the waiter has cashier rights; when that changes, all
    // state below is dropped and recreated.
    if (ui.waiter?.canCashier != true) return
    var open by remember { mutableStateOf(false) }
    var pending by remember { mutableStateOf<List<JsonObject>>(emptyList()) }
    // Keyed on the shop so a shop switch clears the old shop's settings rather than showing them
    // until the next refresh.
    var settings by remember(ui.shop) { mutableStateOf<JsonObject?>(null) }
    var loading by remember { mutableStateOf(false) }
    var approving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var printKitchen by remember { mutableStateOf(false) }
    var printDocument by remember { mutableStateOf<RestaurantPrintDocument?>(null) }
    var checkoutNotification by remember { mutableStateOf<JsonObject?>(null) }
    var checkoutOrder by remember { mutableStateOf<JsonObject?>(null) }
    var checkoutPrint by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Serialises refreshes and mutations so a poll cannot overwrite the pending list with a
    // response fetched before an approval finished.
    val mutationMutex = remember { Mutex() }
    val lifecycleOwner = LocalLifecycleOwner.current

    suspend fun refresh() {
        val notifications = vm.api.call("api/notifications", ui.shop)
        pending = JsonParser.parseString(notifications).rows()
        val latestSettings = vm.api.call("api/settings", ui.shop)
        settings = JsonParser.parseString(latestSettings).rows().firstOrNull()
        error = ""
    }

    fun reportFailure(exception: Exception) {
        // A 401 logs out but still records the message, so the sheet shows why it stopped working.
        if (exception is ApiException && exception.status == 401) {
            vm.logout()
        }
        error = exception.message ?: "Notifications could not be updated."
    }

    fun refreshNow() {
        // Skips the tap while any refresh or mutation is running; the mutex alone would only queue
        // it.
        if (loading || approving) return
        scope.launch {
            loading = true
            try {
                mutationMutex.withLock { refresh() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
            } finally {
                loading = false
            }
        }
    }

    // A non-null checkout map posts to the order's checkout endpoint; otherwise the notification
    // itself is approved. The flag is set before launch so a second tap is rejected before the
    // coroutine starts.
    fun approve(notification: JsonObject, print: Boolean, checkout: Map<String, Double>? = null) {
        if (approving) return
        approving = true
        scope.launch {
            try {
                mutationMutex.withLock {
                    if (checkout != null) {
                        // Closing the checkout sheet only after the call succeeds keeps the
                        // entered charges on screen when it fails.
                        vm.api.call("api/orders/${notification.text("orderId")}/checkout", ui.shop, "POST", checkout)
                        checkoutNotification = null
                        checkoutOrder = null
                    } else {
                        vm.api.call(
                            "api/notifications/${notification.text("id")}/approve",
                            ui.shop,
                            "POST",
                        )
                    }
                    // Drops the item locally at once; the refresh below then replaces the list
                    // with the server's.
                    pending = pending.filterNot { it.text("id") == notification.text("id") }
                    onApproved()
                    if (print) {
                        // Kitchen tickets print from the notification payload. Checkout receipts
                        // refetch the order after checkout so the printed totals include the
                        // charges just posted.
                        printKitchen = notification.text("type") != "Checkout"
                        val order = if (printKitchen) notification
                        else JsonParser.parseString(vm.api.call("api/orders/${notification.text("orderId")}", ui.shop))
                                .asJsonObject
                        printDocument = receiptDocument(order, settings, printKitchen)
                    }
                    refresh()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
            } finally {
                approving = false
            }
        }
    }

    // Checkout notifications open the charge review sheet first; all other types are approved
    // directly.
    fun reviewApproval(notification: JsonObject, print: Boolean) {
        if (notification.text("type") != "Checkout") {
            approve(notification, print)
            return
        }
        if (approving) return
        approving = true
        scope.launch {
            try {
                // This fetch does not take the mutex; it only reads the order to fill the sheet.
                val order = JsonParser.parseString(vm.api.call("api/orders/${notification.text("orderId")}", ui.shop))
                    .asJsonObject
                checkoutOrder = order
                checkoutPrint = print
                // Set last because the sheet appears only once both the notification and the order
                // are non-null.
                checkoutNotification = notification
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
            } finally {
                approving = false
            }
        }
    }

    // Refreshes inside the lock so the switch reflects the server's stored value, not the
    // requested one.
    fun setAutoApprove(enabled: Boolean) {
        if (approving) return
        approving = true
        scope.launch {
            try {
                mutationMutex.withLock {
                    vm.api.call(
                        "api/settings/auto-approve",
                        ui.shop,
                        "PUT",
                        mapOf("enabled" to enabled),
                    )
                    refresh()
                    onApproved()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                reportFailure(e)
            } finally {
                approving = false
            }
        }
    }

    val polledShop = ui.shop
    val polledWaiterId = ui.waiter?.id
    // Polls notifications while the screen is at least started.
    LaunchedEffect(polledShop, polledWaiterId, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                delay(10_000)
                // A busy tick is skipped, not queued, so the next attempt is 10 s later.
                if (!loading && !approving) {
                    // Polls set loading too, which disables the Refresh button during a background
                    // poll.
                    loading = true
                    try {
                        mutationMutex.withLock { refresh() }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        reportFailure(e)
                    } finally {
                        loading = false
                    }
                }
            }
        }
    }

    IconButton(
        onClick = {
            open = true
            refreshNow()
        },
        enabled = enabled,
    ) {
        // Shows the pending count, or a bare dot when nothing is pending but the last update
        // failed.
        BadgedBox(badge = {
            if (pending.isNotEmpty()) Badge { Text(pending.size.toString()) }
            else if (error.isNotBlank()) Badge()
        }) {
            Icon(
                if (pending.isEmpty()) Icons.Outlined.Notifications
                else Icons.Filled.NotificationsActive,
                "Notifications",
            )
        }
    }

    if (open) {
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { if (!approving) open = false },
            sheetState = sheetState,
        ) {
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Notifications", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                settings?.let { settings ->
                    val autoApprove = settings.text("autoCashierApprove") == "true"
                    Card {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text("Auto cashier approve", fontWeight = FontWeight.Bold)
                                Text(if (autoApprove) "Enabled" else "Disabled", color = VersaMuted)
                            }
                            Switch(
                                checked = autoApprove,
                                onCheckedChange = ::setAutoApprove,
                                enabled = !approving,
                            )
                        }
                    }
                }
                Button(
                    onClick = ::refreshNow,
                    enabled = !loading && !approving,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (loading) "Refreshing" else "Refresh") }
                if (pending.isEmpty()) {
                    Card { Text("There are no notifications.", Modifier.padding(18.dp), color = VersaMuted) }
                } else {
                    pending.forEach { notification ->
                        Card {
                            Column(
                                Modifier.fillMaxWidth().padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Row(
                                    Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                ) {
                                    Text(
                                        notification.text("type"),
                                        Modifier.weight(1f),
                                        fontWeight = FontWeight.Bold,
                                    )
                                    ElevatedButton(
                                        onClick = { reviewApproval(notification, false) },
                                        enabled = !approving,
                                    ) { Text("Approve") }
                                }
                                Text(notification.notificationTitle(), style = MaterialTheme.typography.titleMedium)
                                Button(
                                    onClick = { reviewApproval(notification, true) },
                                    enabled = !approving,
                                    modifier = Modifier.fillMaxWidth(),
                                ) { Text("Approve and print") }
                            }
                        }
                    }
                }
                if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
                Spacer(Modifier.height(12.dp))
            }
        }
    }

    // Rendered outside the bell sheet so it stays up independently; dismissing only clears the
    // pair and posts nothing.
    checkoutNotification?.let { notification ->
        checkoutOrder?.let { order ->
            NotificationCheckoutSheet(
                order = order,
                settings = settings,
                busy = approving,
                error = error,
                print = checkoutPrint,
                onDismiss = {
                    checkoutNotification = null
                    checkoutOrder = null
                },
            ) { charges -> approve(notification, checkoutPrint, charges) }
        }
    }

    // A print document exists only after a successful approval with printing; clearing it closes
    // the dialog.
    printDocument?.let { document ->
        BluetoothPrintDialog(
            document = document,
            shopId = ui.shop,
            kitchen = printKitchen,
            onDone = { printDocument = null },
        )
    }
}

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
    // Keyed on the order so fields reseed when a different order is reviewed; blank server values
    // start as "0".
    var tableCharge by remember(order) { mutableStateOf(order.text("tableCharge").ifBlank { "0" }) }
    var serviceCharge by remember(order) { mutableStateOf(order.text("serviceCharge").ifBlank { "0" }) }
    var deliveryFee by remember(order) { mutableStateOf(order.text("deliveryFee").ifBlank { "0" }) }
    var discount by remember(order) { mutableStateOf(order.text("discountPercent").ifBlank { "0" }) }
    // The tax rate is prefilled from shop settings, or 0 when settings are not loaded.
    var tax by remember(order) { mutableStateOf(settings?.text("taxRate")?.ifBlank { "0" } ?: "0") }
    // Unparsable input becomes NaN so validation fails instead of silently sending 0.
    val charges = mapOf(
        "tableCharge" to (tableCharge.toDoubleOrNull() ?: Double.NaN),
        "serviceCharge" to (serviceCharge.toDoubleOrNull() ?: Double.NaN),
        "deliveryFee" to (if (takeaway) deliveryFee.toDoubleOrNull() ?: Double.NaN else 0.0),
        "discountPercent" to (discount.toDoubleOrNull() ?: Double.NaN),
        "taxRate" to (tax.toDoubleOrNull() ?: Double.NaN),
    )
    // All charges must be finite and non-negative; discount and tax percentages are also capped at
    // 100.
    val valid = charges.values.all { it.isFinite() && it >= 0.0 } &&
        charges.getValue("discountPercent") <= 100.0 &&
        charges.getValue("taxRate") <= 100.0
    // Item lines with a missing or unparsable subtotal count as 0.
    val items = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
    val expenses = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
    // The discount reduces items only and tax applies to the whole sum. Example: items 100, 10%
    // off, expenses 5, table 2, service 3, tax 10% gives (90 + 5 + 2 + 3) × 1.1 = 110.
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
        // Sends the parsed numbers, not the raw text; disabled while invalid or while an approval
        // is running.
        Button(onClick = { onConfirm(charges) }, enabled = valid && !busy) {
            Text(if (print) "Approve and print" else "Approve")
        }
    }
}
