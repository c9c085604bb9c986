/*
 * Shows a summary row for an open order: its id and status, total item count and amount, and one
 * line per item, beside a single action or status label. The buttons only set the shared
 * confirmRelease or confirmCheckout flags to true, and no order data is changed here.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/* ---------------------------------------------------------------- */
/*  ACTIVE ORDER PANEL  (confirm actions) */
/* ---------------------------------------------------------------- */

@Composable
fun ActiveOrderPanel(
    canRelease: Boolean,
    confirmRelease: MutableState<Boolean>,
    ui: UiState,
    order: Order,
    checkoutRequested: Boolean,
    cart: MutableState<List<CartLine>>,
    confirmCheckout: MutableState<Boolean>
) {

    Row(
        Modifier.padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // Weight 1f lets the text column fill the spare width, so the action stays at the right
        // edge.
        Column(Modifier.weight(1f)) {

            Text(
                "Active order #${order.id} · ${order.status}",
                fontWeight = FontWeight.Bold
            )
            // Sums quantities rather than counting lines, so lines of 2× and 3× show 5 items.
            val items = order.orderItems.sumOf { it.quantity }
            // Two decimals, so 12.5 shows as 12.50.
            Text("$items items · ${"%.2f".format(order.totalAmount)}")

            order.orderItems.forEach {
                // The if is the right operand of +, so " · FOC" is appended only to FOC lines.
                Text(
                    "${it.quantity}× ${it.menuItemName}" +
                            if (it.isFoc) " · FOC" else "",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The branches are checked in order and only the first match shows, so release outranks
        // the paid, waiting and checkout states.
        if (canRelease) {
            // Release stays disabled while loading or while the cart still holds lines.
            Button(
                { confirmRelease.value = true },
                enabled = !ui.loading && cart.value.isEmpty()
            ) {
                Text("Release")
            }
        } else if (!order.paidAt.isNullOrBlank()) {
            Text("Paid", fontWeight = FontWeight.Bold)
        } else if (checkoutRequested) {
            Text("Waiting for admin", color = Color(0xFFE65100), fontWeight = FontWeight.Bold)
        } else if (order.status.equals("Pending", ignoreCase = true)) {
            Text("Waiting for admin", color = Color(0xFFE65100), fontWeight = FontWeight.Bold)
        } else {
            TextButton({ confirmCheckout.value = true }) {
                Text("Check out")
            }
        }
    }
}
