package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

/**
 * This dialog edits the cart through onCartChanged and never mutates the list it receives. Each
 * change sends a fresh copy.
 */
@Composable
private fun CartDialog(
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
    var discountPercent by rememberSaveable { mutableStateOf("0") }
    // This is seeded from taxRate on first composition only. rememberSaveable keeps the edited
    // value, so later changes to taxRate do not reset it.
    var takeawayTaxRate by rememberSaveable { mutableStateOf(taxRate.toString()) }

    // FOC lines are left out of the subtotal, but their own line price below is still shown.
    val subtotal = cart.filterNot { it.isFoc }.sumOf { it.item.price * it.quantity }
    val tableC = tableCharge.toDoubleOrNull() ?: 0.0
    val service = serviceCharge.toDoubleOrNull() ?: 0.0
    val delivery = deliveryFee.toDoubleOrNull() ?: 0.0
    val discount = discountPercent.toDoubleOrNull() ?: 0.0
    val takeawayTax = takeawayTaxRate.toDoubleOrNull() ?: 0.0
    // Blank or partly typed fields such as "" or "." fail to parse. They count as 0 in the total
    // but still disable Send.
    val allMgmtValid = listOf(tableCharge, serviceCharge, deliveryFee, discountPercent, takeawayTaxRate).all { it.toDoubleOrNull() != null }
    val chargesValid = allMgmtValid && listOf(tableCharge, serviceCharge, deliveryFee).all { (it.toDoubleOrNull() ?: -1.0) >= 0.0 }
    val discountValid = if (!chargesValid) false else {
        val dpVal = (discountPercent.toDoubleOrNull() ?: -1.0)
        (0.0 <= dpVal && dpVal <= 100.0)
    }
    // Send for every order depends on this chain, and each step is false if the previous one is,
    // including table orders whose fields are hidden. The defaults above must therefore parse and
    // stay in range, and an incoming taxRate outside 0 to 100 disables Send.
    val takeawayValid = if (!discountValid) false else {
        val trVal = (takeawayTaxRate.toDoubleOrNull() ?: -1.0)
        (0.0 <= trVal && trVal <= 100.0)
    }
    // The discount applies to the item subtotal only, then the fixed charges are added, then tax
    // applies to the whole sum. For example, a subtotal of 1000 with 10% off gives 900, plus a
    // table charge of 50 and delivery of 100 gives 1050, and 16% tax gives 1218.00.
    val payable = run {
        val discounted = subtotal * (1.0 - (discount / 100.0))
        val withCharges = discounted + tableC + service + delivery
        withCharges * (1.0 + takeawayTax / 100.0)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(if (table.id == 0) "Takeaway order" else "Table ${table.tableNumber} order") },
        text = {
            // Capped in height and scrollable so the fields and total stay reachable
            androidx.compose.foundation.layout.Column(
                modifier = Modifier.fillMaxWidth().heightIn(max = 520.dp).verticalScroll(rememberScrollState())
            ) {
                // The LazyColumn sits inside a vertically scrolled Column, so it needs a bounded
                // max height. Without it, Compose throws on the infinite height constraint.
                androidx.compose.foundation.lazy.LazyColumn(
                    modifier = Modifier.heightIn(max = 240.dp)
                ) {
                    // Item ids act as list keys, so each item id may appear only once in the cart.
                    // LazyColumn rejects duplicate keys.
                    items(items = cart, key = { it.item.id }) { line ->
                        androidx.compose.foundation.layout.Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            androidx.compose.foundation.layout.Column(modifier = Modifier.fillMaxWidth()) {
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    Text(line.item.name, modifier = Modifier.weight(1f))
                                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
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
                                androidx.compose.foundation.layout.Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.SpaceBetween
                                ) {
                                    androidx.compose.foundation.layout.Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                                        androidx.compose.material3.Checkbox(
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
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                    label = { Text("Order notes (optional)") }
                )

                // Billing-time management block - takeaway only
                if (table.id == 0) {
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
