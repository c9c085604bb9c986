/*
 * Renders the checkout section top to bottom: first the order overview, then the five charge and
 * rate fields bound to the caller's state, then read-only total lines and status texts. The only
 * arithmetic done here is adding tax to pretax for the grand total. itemsSubtotal, expenses,
 * discount, tax, pretax and validCheckout all arrive already derived. They therefore match the
 * field text only as far as the caller recomputes them from the same states.
 */
package com.eltator.waiter

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.KeyboardType
import com.google.gson.JsonObject

// Checkout section: editable charges and rates, then the computed totals and status messages.
@Composable
internal fun CheckoutForm(
    order: JsonObject,
    tableCharge: MutableState<String>,
    serviceCharge: MutableState<String>,
    isTakeaway: Boolean,
    deliveryFee: MutableState<String>,
    discountPercent: MutableState<String>,
    checkoutTaxRate: MutableState<String>,
    itemsSubtotal: Double,
    expenses: Double,
    discount: Double,
    tax: Double,
    settings: JsonObject?,
    pretax: Double,
    validCheckout: Boolean,
    error: MutableState<String>
) {
    // The order itself is drawn above the editable part, with a divider between them.
    OrderOverview(order)
    HorizontalDivider()
    // Each field writes its raw text into shared state; nothing is parsed here, and bad input
    // surfaces only through validCheckout.
    OutlinedTextField(
        value = tableCharge.value,
        onValueChange = { tableCharge.value = it },
        label = { Text("Table charge") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
    // Bound the same way as the table charge field: the raw text is stored on every keystroke.
    OutlinedTextField(
        value = serviceCharge.value,
        onValueChange = { serviceCharge.value = it },
        label = { Text("Service charge") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
    // The delivery fee field appears only for takeaway orders, but its state is not cleared here,
    // so a hidden field keeps whatever text it last held.
    if (isTakeaway) {
        OutlinedTextField(
            value = deliveryFee.value,
            onValueChange = { deliveryFee.value = it },
            label = { Text("Delivery fee") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true
        )
    }
    // The discount is typed as a percentage. This form does not check the 0 to 100 range; only the
    // validCheckout hint below reflects it.
    OutlinedTextField(
        value = discountPercent.value,
        onValueChange = { discountPercent.value = it },
        label = { Text("Discount %") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
    // The tax rate is also a percentage, stored as raw text like the others.
    OutlinedTextField(
        value = checkoutTaxRate.value,
        onValueChange = { checkoutTaxRate.value = it },
        label = { Text("Tax rate %") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true
    )
    // Each amount is turned into text with Double.toString before amount formats it, so amount
    // receives strings such as "250.0".
    DetailLine("Items", amount(itemsSubtotal.toString()))
    // The expenses line is hidden only when expenses is exactly zero.
    if (expenses != 0.0) {
        DetailLine("Other expenses", amount(expenses.toString()))
    }
    // The minus sign is added here, so the discount passed in should be non-negative or the line
    // shows two signs.
    DetailLine("Discount", "-" + amount(discount.toString()))
    // Only the grand total line carries the currency symbol. The item, expense, discount and tax
    // lines show bare amounts.
    DetailLine("Tax", amount(tax.toString()))
    // Grand total is pretax plus tax, e.g. 100.0 + 10.0 gives 110.0; with no settings or no symbol
    // the text still starts with a space.
    DetailLine("Grand total", (settings?.text("currencySymbol") ?: "") + " " + amount((pretax + tax).toString()))
    HorizontalDivider()
    // Fixed guidance text, shown whatever the state of the fields.
    Text(
        "Complete the order with or without printing. Inventory and table availability update automatically.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
    // The rule itself is decided by the caller. This text only restates it in words.
    if (!validCheckout) {
        Text("Enter valid non-negative charges and rates from 0 to 100%.", color = MaterialTheme.colorScheme.error)
    }
    // The validation hint and this error are independent and can both show at once.
    if (error.value.isNotBlank()) {
        Text(error.value, color = MaterialTheme.colorScheme.error)
    }
}
