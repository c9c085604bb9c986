/*
 * Holds the login screen, the state accessors and order callbacks of the menu order screen, and
 * the cart dialog. LoginScreen shows the shop entry until the view model reports a shop, then the
 * staff picker and PIN entry, and hands off through vm.connect, vm.login and vm.changeShop. Each
 * accessor wraps a single MutableState read or write. backToCounters, sendOrder, onOrderCompleted
 * and clearTakeawayReceipt are built from them. sendOrder passes onOrderCompleted as vm.order's
 * done callback, so the cart is cleared inside that callback and not when the order is sent.
 * CartDialog reports cart edits and the final send through callbacks, and the cart list stays
 * owned by its caller.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Login screen: the shop entry first, then the staff selection, the PIN entry, and the buttons
// that connect, log in or change shop.

val Orange = Color(0xFFF79A37)
/**
 * Background of the whole login surface.
 */
private val Dark = Color(0xFF101417)
/**
 * Used here for the shop and account labels, and by loginFieldColors' callers elsewhere in the
 * package.
 */
internal val LoginFieldHint = Color(0xFFAAB4B8)

/**
 * Everything shown comes from ui. The composable's own state is limited to the typed shop, the
 * PIN, the chosen staff id and whether the staff menu is open.
 */
@Composable
internal fun LoginScreen(
    vm: WaiterViewModel,
    ui: UiState,
    initialShop: String,
    onShopEntered: (String) -> Unit,
) {
    // initialShop is read only when this saved field is first created, so later changes to it do
    // not replace what was typed.
    var shop by rememberSaveable { mutableStateOf(initialShop) }
    // Keyed on ui.shop, so the typed PIN is dropped whenever the connected shop changes.
    var pin by rememberSaveable(ui.shop) { mutableStateOf("") }
    // Also keyed on ui.shop. Starts as the first staff id, or 0 when the list is empty, so it may
    // match nobody once staff load later.
    var selectedStaffId by rememberSaveable(ui.shop) { mutableIntStateOf(ui.staffMembers.firstOrNull()?.id ?: 0) }
    // Plain remember, so the menu closes after configuration changes.
    var staffMenuOpen by remember { mutableStateOf(false) }
    // Falls back to the first member when the saved id is missing. That member is then both shown
    // and used for sign-in. Null only when the list is empty.
    val selectedStaff = ui.staffMembers.firstOrNull { it.id == selectedStaffId } ?: ui.staffMembers.firstOrNull()

    // The surface fills the screen in the dark colour, and the column inside centres its content
    // vertically and horizontally.
    Surface(Modifier.fillMaxSize(), color = Dark) {
        Column(
            Modifier
                .padding(32.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("VERSA", color = Orange, fontWeight = FontWeight.Black, style = MaterialTheme.typography.displaySmall)
            Text("Restaurant management", Modifier.padding(bottom = 24.dp), color = Color.White)

            // Branches on the shop in ui, not the local field, so the shop entry stays visible
            // until the view model reports a shop.
            if (ui.shop.isBlank()) {
                // Each edit keeps only letters, digits and underscores and cuts the result to 50
                // characters. For example, "my shop-1" becomes "myshop1". isLetterOrDigit also
                // accepts non-Latin letters and digits.
                OutlinedTextField(
                    value = shop,
                    onValueChange = { value ->
                        shop = value.filter { it.isLetterOrDigit() || it == '_' }.take(50)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(textAlign = TextAlign.Center),
                    label = { Text("Shop") },
                    supportingText = { Text("Letters, digits and underscores") },
                    colors = loginFieldColors(),
                    singleLine = true,
                )
                // The same trimmed value goes to onShopEntered first, then to connect.
                Button(
                    onClick = {
                        val normalized = shop.trim()
                        onShopEntered(normalized)
                        vm.connect(normalized)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    enabled = shop.isNotBlank() && !ui.loading,
                ) { Text(if (ui.loading) "Connecting…" else "Continue") }
            } else {
                // Once connected, the shop is shown read-only. The only way to change it is the
                // Change shop button below.
                Text(
                    text = "Shop: ${ui.shop}",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = LoginFieldHint,
                )
                Text(
                    text = "Choose your account",
                    color = LoginFieldHint,
                    style = MaterialTheme.typography.labelMedium,
                )
                // The Box holds both the button and the dropdown, so the menu is positioned
                // relative to the full-width button.
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Opening only sets the flag. A selection or a dismiss sets it back to false.
                    OutlinedButton(
                        onClick = { staffMenuOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(selectedStaff?.fullName ?: "Select staff") }
                    DropdownMenu(
                        expanded = staffMenuOpen,
                        onDismissRequest = { staffMenuOpen = false },
                    ) {
                        // Choosing a member stores only its id. selectedStaff is worked out again
                        // from ui.staffMembers on the next composition.
                        ui.staffMembers.forEach { staff ->
                            DropdownMenuItem(
                                text = { Text(staff.fullName) },
                                onClick = {
                                    selectedStaffId = staff.id
                                    staffMenuOpen = false
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                // The PIN keeps digits only, at most four. For example, pasting "12a345" leaves
                // "1234".
                OutlinedTextField(
                    value = pin,
                    onValueChange = { input -> pin = input.filter { it.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(textAlign = TextAlign.Center),
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    colors = loginFieldColors(),
                    singleLine = true,
                )
                // Sign in needs a member, exactly four digits and no load in progress. The null
                // check inside onClick lets selectedStaff be used as non-null in the lambda.
                Button(
                    onClick = { if (selectedStaff != null) vm.login(selectedStaff.id, pin) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    enabled = selectedStaff != null && pin.length == 4 && !ui.loading,
                ) { Text(if (ui.loading) "Signing in…" else "Sign in") }
                // Clears the PIN right away, before changeShop runs.
                TextButton(
                    onClick = {
                        pin = ""
                        vm.changeShop()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Change shop") }
            }
            // Shown under both branches, so connection and sign-in errors appear in the same
            // place.
            if (ui.error.isNotBlank()) {
                Text(ui.error, Modifier.padding(top = 12.dp), color = Color(0xFFFF775F))
            }
        }
    }
}

// Top-level helpers for the menu order screen. They cover reading and writing the screen's
// remembered state, resetting it to the counter view, and the callbacks that submit an order
// and clear a takeaway receipt.

private fun readSearch(state: MutableState<String>): String = state.value

/**
 * Each reader and writer touches exactly one state value and nothing else. The public writers can
 * be called from other files, while the private ones serve only this one.
 */
fun writeSearch(state: MutableState<String>, search: String) {
    state.value = search
}

/**
 * Reads through intValue, the unboxed accessor of MutableIntState; writeCategoryId below writes
 * through the same property.
 */
fun readCategoryId(state: MutableIntState): Int = state.intValue

fun writeCategoryId(state: MutableIntState, categoryId: Int) {
    state.intValue = categoryId
}

fun readSelectedCounter(state: MutableState<Int?>): Int? = state.value

fun writeSelectedCounter(state: MutableState<Int?>, selectedCounter: Int?) {
    state.value = selectedCounter
}

/**
 * Returns to the counter view: no counter selected, category set to 0 and the search emptied.
 */
fun backToCounters(
    selectedCounter: MutableState<Int?>,
    categoryId: MutableIntState,
    search: MutableState<String>,
) {
    // Nothing is read first, so calling this when already at the counter view writes the same
    // values again.
    writeSelectedCounter(state = selectedCounter, selectedCounter = null)
    writeCategoryId(state = categoryId, categoryId = 0)
    writeSearch(state = search, search = "")
}

/**
 * sendOrder reads through this once, to capture the cart before calling vm.order.
 */
fun readCart(state: MutableState<List<CartLine>>): List<CartLine> = state.value

/**
 * Replaces the whole list; onOrderCompleted uses it with an empty list to clear the cart.
 */
fun writeCart(state: MutableState<List<CartLine>>, cart: List<CartLine>) {
    state.value = cart
}

private fun readShowCart(state: MutableState<Boolean>): Boolean = state.value

fun writeShowCart(state: MutableState<Boolean>, showCart: Boolean) {
    state.value = showCart
}

private fun readConfirmCheckout(state: MutableState<Boolean>): Boolean = state.value

fun writeConfirmCheckout(state: MutableState<Boolean>, confirmCheckout: Boolean) {
    state.value = confirmCheckout
}

private fun readTakeawayReceiptId(state: MutableState<Int?>): Int? = state.value

/**
 * Private, so only this file sets the receipt id: onOrderCompleted sets it to the new order's id,
 * and clearTakeawayReceipt sets it back to null.
 */
private fun writeTakeawayReceiptId(state: MutableState<Int?>, takeawayReceiptId: Int?) {
    state.value = takeawayReceiptId
}

private fun readTakeawayReceipt(state: MutableState<RestaurantPrintDocument?>): RestaurantPrintDocument? =
    state.value

/**
 * Private; in this file only clearTakeawayReceipt calls it, to reset the document to null.
 */
private fun writeTakeawayReceipt(
    state: MutableState<RestaurantPrintDocument?>,
    takeawayReceipt: RestaurantPrintDocument?,
) {
    state.value = takeawayReceipt
}

private fun readReceiptError(state: MutableState<String?>): String? = state.value

private fun writeReceiptError(state: MutableState<String?>, receiptError: String?) {
    state.value = receiptError
}

private fun readReceiptRetry(state: MutableIntState): Int = state.intValue

private fun writeReceiptRetry(state: MutableIntState, receiptRetry: Int) {
    state.intValue = receiptRetry
}

private fun readConfirmRelease(state: MutableState<Boolean>): Boolean = state.value

fun writeConfirmRelease(state: MutableState<Boolean>, confirmRelease: Boolean) {
    state.value = confirmRelease
}

/**
 * vm.order receives the captured items, the notes and the checkout map, which may be null. onBack,
 * showCart and takeawayReceiptId are not touched until done runs.
 */
internal fun sendOrder(
    vm: WaiterViewModel,
    table: Table,
    isTakeaway: Boolean,
    cart: MutableState<List<CartLine>>,
    onBack: () -> Unit,
    showCart: MutableState<Boolean>,
    takeawayReceiptId: MutableState<Int?>,
    notes: String,
    checkout: Map<String, Double>?,
) {
    // Table ids of zero or below mean no table is attached to the order.
    val tableId = table.id.takeIf { it > 0 }
    // The cart is read once here, so the items sent are the list held when the order is submitted.
    val items = readCart(cart)
    // The done lambda captures the cart and sheet states themselves, not their values, so
    // onOrderCompleted writes whatever those states hold when the order comes back.
    vm.order(
        table = tableId,
        isTakeaway = isTakeaway,
        lines = items,
        notes = notes,
        checkout = checkout,
        done = { completed ->
            onOrderCompleted(
                isTakeaway = isTakeaway,
                onBack = onBack,
                cart = cart,
                showCart = showCart,
                takeawayReceiptId = takeawayReceiptId,
                completed = completed,
            )
        },
    )
}

/**
 * Runs with the order returned on completion. The cart is emptied and its sheet hidden for every
 * order; only then does the flow split by order type.
 */
private fun onOrderCompleted(
    isTakeaway: Boolean,
    onBack: () -> Unit,
    cart: MutableState<List<CartLine>>,
    showCart: MutableState<Boolean>,
    takeawayReceiptId: MutableState<Int?>,
    completed: Order,
) {
    // The whole list is replaced, so lines added to the cart after sendOrder read it are dropped
    // as well.
    writeCart(
        state = cart,
        cart = emptyList(),
    )
    writeShowCart(
        state = showCart,
        showCart = false,
    )
    // A takeaway order stays on this screen and stores the completed order's id so its receipt can
    // follow; a table order leaves through onBack instead.
    if (isTakeaway) {
        writeTakeawayReceiptId(
            state = takeawayReceiptId,
            takeawayReceiptId = completed.id,
        )
    } else {
        // For a table order, onBack runs only after the cart is emptied and the sheet hidden, so
        // nothing from this order remains in those states.
        onBack()
    }
}

/**
 * Clears both the receipt document and its id before leaving, so neither is still set once onBack
 * runs.
 */
internal fun clearTakeawayReceipt(
    onBack: () -> Unit,
    takeawayReceipt: MutableState<RestaurantPrintDocument?>,
    takeawayReceiptId: MutableState<Int?>,
) {
    writeTakeawayReceipt(state = takeawayReceipt, takeawayReceipt = null)
    writeTakeawayReceiptId(state = takeawayReceiptId, takeawayReceiptId = null)
    onBack()
}

/**
 * This dialog edits the cart through onCartChanged and never mutates the list it receives. Each
 * change sends a fresh copy.
 */
@Composable
internal fun CartDialog(
    table: Table,
    cart: List<CartLine>,
    taxRate: Double,
    loading: Boolean,
    onCartChanged: (List<CartLine>) -> Unit,
    onDismiss: () -> Unit,
    onSend: (String, Map<String, Double>) -> Unit
) {
    // These values survive configuration changes, and the charges are kept as raw strings so
    // partial input can be edited.
    var notes by rememberSaveable { mutableStateOf("") }
    // Billing-time management fields
    var tableCharge by rememberSaveable { mutableStateOf("0") }
    var serviceCharge by rememberSaveable { mutableStateOf("0") }
    var deliveryFee by rememberSaveable { mutableStateOf("0") }
    // The discount starts at "0" like the charges. An untouched takeaway form therefore sends all
    // zeros plus the seeded tax rate.
    var discountPercent by rememberSaveable { mutableStateOf("0") }
    // This is seeded from taxRate on first composition only. rememberSaveable keeps the edited
    // value, so later changes to taxRate do not reset it.
    var takeawayTaxRate by rememberSaveable { mutableStateOf(taxRate.toString()) }

    // FOC lines are left out of the subtotal, but their own line price below is still shown.
    val subtotal = cart.filterNot { it.isFoc }.sumOf { it.item.price * it.quantity }
    // Each parsed value falls back to 0.0 for the running total. Validity is judged separately
    // below, from the raw strings.
    val tableC = tableCharge.toDoubleOrNull() ?: 0.0
    val service = serviceCharge.toDoubleOrNull() ?: 0.0
    val delivery = deliveryFee.toDoubleOrNull() ?: 0.0
    val discount = discountPercent.toDoubleOrNull() ?: 0.0
    val takeawayTax = takeawayTaxRate.toDoubleOrNull() ?: 0.0
    // Blank or partly typed fields such as "" or "." fail to parse. They count as 0 in the total
    // but still disable Send.
    val allMgmtValid = listOf(tableCharge, serviceCharge, deliveryFee, discountPercent, takeawayTaxRate).all { it.toDoubleOrNull() != null }
    // Charges must parse and be zero or more. For example, a table charge of "-5" parses but fails
    // here, which makes every later check false.
    val chargesValid = allMgmtValid && listOf(tableCharge, serviceCharge, deliveryFee).all { (it.toDoubleOrNull() ?: -1.0) >= 0.0 }
    val discountValid = if (!chargesValid) false else {
        // The range is inclusive, so 0 and 100 pass and 100.5 does not.
        val dpVal = (discountPercent.toDoubleOrNull() ?: -1.0)
        (0.0 <= dpVal && dpVal <= 100.0)
    }
    // Send for every order depends on this chain, and each step is false if the previous one is,
    // including table orders whose fields are hidden. The defaults above must therefore parse and
    // stay in range, and an incoming taxRate outside 0 to 100 disables Send.
    val takeawayValid = if (!discountValid) false else {
        // The same inclusive range as the discount, applied to the tax rate text.
        val trVal = (takeawayTaxRate.toDoubleOrNull() ?: -1.0)
        (0.0 <= trVal && trVal <= 100.0)
    }
    // The discount applies to the item subtotal only, then the fixed charges are added, then tax
    // applies to the whole sum. For example, a subtotal of 1000 with 10% off gives 900, plus a
    // table charge of 50 and delivery of 100 gives 1050, and 16% tax gives 1218.00.
    val payable = run {
        // A 100% discount zeroes only the items. For example, a subtotal of 500 with a 50 table
        // charge gives 0 + 50, and 16% tax gives 58.00.
        val discounted = subtotal * (1.0 - (discount / 100.0))
        val withCharges = discounted + tableC + service + delivery
        withCharges * (1.0 + takeawayTax / 100.0)
    }

    // A takeaway order is recognised by table id 0 throughout the dialog: the title, the charge
    // fields, the total and the tax key all test for it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (table.id == 0) "Takeaway order" else "Table ${table.tableNumber} order") },
        text = {
            // Capped in height and scrollable so the fields and total stay reachable
            Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())
            ) {
                // The LazyColumn sits inside a vertically scrolled Column, so it needs a bounded
                // max height. Without it, Compose throws on the infinite height constraint.
                LazyColumn(
                    modifier = Modifier.heightIn(max = 240.dp)
                ) {
                    // Item ids act as list keys, so each item id may appear only once in the cart.
                    // LazyColumn rejects duplicate keys.
                    items(items = cart, key = { it.item.id }) { line ->
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.fillMaxWidth()) {
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    // The name takes the remaining width, which pushes the
                                    // quantity controls and the price to the end of the row.
                                    Text(line.item.name, modifier = Modifier.weight(1f))
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Going below 1 removes the line instead of keeping a
                                        // zero-quantity entry. indexOf and remove match by
                                        // equality, so they act on the first equal line.
                                        TextButton(onClick = {
                                            val newQty = (line.quantity - 1).coerceAtLeast(0)
                                            val mutable = cart.toMutableList()
                                            if (newQty == 0) mutable.remove(line) else mutable[mutable.indexOf(line)] = line.copy(quantity = newQty)
                                            onCartChanged(mutable)
                                        }) { Text("-") }
                                        Text("${line.quantity}", modifier = Modifier.padding(horizontal = 8.dp))
                                        // The quantity is capped at 99, so pressing + at 99 sends
                                        // an unchanged copy.
                                        TextButton(onClick = {
                                            val newQty = (line.quantity + 1).coerceAtMost(99)
                                            val mutable = cart.toMutableList()
                                            mutable[mutable.indexOf(line)] = line.copy(quantity = newQty)
                                            onCartChanged(mutable)
                                        }) { Text("+") }
                                        // The price is rounded to whole rupees with the default
                                        // locale's number format.
                                        Text(modifier = Modifier.padding(start = 8.dp), text = "PKR " + String.format("%.0f", line.item.price * line.quantity))
                                    }
                                }
                                // Per-line controls on their own row
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Toggling FOC replaces the line with a copy carrying the
                                        // new flag. The subtotal drops or regains that line on the
                                        // next composition.
                                        Checkbox(
                                            checked = line.isFoc,
                                            onCheckedChange = { checked ->
                                                val mutable = cart.toMutableList()
                                                mutable[mutable.indexOf(line)] = line.copy(isFoc = checked)
                                                onCartChanged(mutable)
                                            }
                                        )
                                        Text("FOC")
                                    }
                                    // Remove drops the first line equal to this one, regardless of
                                    // its quantity.
                                    TextButton(onClick = {
                                        val mutable = cart.toMutableList()
                                        mutable.remove(line)
                                        onCartChanged(mutable)
                                    }) { Text("Remove") }
                                }
                            }
                        }
                    }
                }
                // Unlike the charge fields, notes may span several lines. They are sent as typed,
                // without trimming.
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    label = { Text("Order notes (optional)") }
                )

                // Billing-time management block - takeaway only
                if (table.id == 0) {
                    // Each of these fields stores raw text. Parsing and range checks happen above,
                    // on every composition.
                    OutlinedTextField(
                        value = tableCharge,
                        onValueChange = { tableCharge = it },
                        label = { Text("Table charges (PKR)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = serviceCharge,
                        onValueChange = { serviceCharge = it },
                        label = { Text("Service charges (PKR)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = deliveryFee,
                        onValueChange = { deliveryFee = it },
                        label = { Text("Delivery fee (PKR)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    OutlinedTextField(
                        value = discountPercent,
                        onValueChange = { discountPercent = it },
                        label = { Text("Discount (%)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                    // Edits here replace the seeded rate for this dialog only; the taxRate
                    // parameter itself is not changed.
                    OutlinedTextField(
                        value = takeawayTaxRate,
                        onValueChange = { takeawayTaxRate = it },
                        label = { Text("Takeaway tax rate (%)") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                    )
                }

                // Totals display: tables show the plain item total, takeaway the payable amount
                val totalPayable = String.format("%.2f", if (table.id != 0) subtotal else payable)
                // totalPayable has two decimals in the default locale, so a payable of 1218.0
                // shows as "Total  1218.00". Table orders show the item subtotal, with no charges,
                // discount or tax.
                Text(
                    text = "Total  $totalPayable",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    onSend(
                        notes,
                        buildMap {
                            // All four charge keys are always sent. For table orders they carry
                            // the hidden fields' defaults.
                            put("tableCharge", tableCharge.toDoubleOrNull() ?: 0.0)
                            put("serviceCharge", serviceCharge.toDoubleOrNull() ?: 0.0)
                            put("deliveryFee", deliveryFee.toDoubleOrNull() ?: 0.0)
                            // The discount is sent as the typed percentage, not as an amount,
                            // under the key discount.
                            put("discount", discountPercent.toDoubleOrNull() ?: 0.0)
                            // The tax rate is sent only for takeaway orders, which are identified
                            // by table id 0.
                            if (table.id == 0) put("takeawayTaxRate", takeawayTaxRate.toDoubleOrNull() ?: 0.0)
                        }
                    )
                },
                enabled = !loading && cart.isNotEmpty() && takeawayValid
            ) { Text(if (loading) "Sending…" else "Send") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Close") } }
    )
}
