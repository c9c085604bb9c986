/*
 * Lays out one order in full: its overview, a card per order item, its expense lines, an action
 * row and a notice for pending checkout. Edit controls appear only when canEdit is true. Removals
 * and actions are not carried out here; they are routed into the shared editor and confirmation
 * states, and the busy flag disables them while it is set.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@OptIn(ExperimentalLayoutApi::class)
internal class OrderDetailContent(
    private val order: JsonObject,
    private val canEdit: Boolean,
    private val id: String,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<Editor?>,
    private val confirmation: MutableState<Confirmation?>,
) {
    @Composable
    fun Content() {
        // The overview is drawn with showActions off, and this screen adds its own action row
        // further down.
        OrderOverview(order, showActions = false)
        HorizontalDivider()
        Text(
            "Order items",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        // If the "orderItems" member is missing, getAsJsonArray returns null and the safe call
        // skips the cards, leaving only the heading.
        order.getAsJsonArray("orderItems")?.forEach { item ->
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .3f)
            ) { OrderItemContent(item.asJsonObject, canEdit, id, busy, editor, confirmation) }
        }
        order.getAsJsonArray("expenses")?.forEach { item ->
            val expense = item.asJsonObject
            DetailLine(expense.text("description"), amount(expense.text("amount")))
            if (canEdit) {
                TextButton(
                    {
                        // The expense is not deleted here. A Confirmation holding its DELETE path
                        // is stored instead; for example, order 7 and expense 3 give
                        // "orders/7/expenses/3".
                        confirmation.value = Confirmation(
                            "Remove ${expense.text("description")}?",
                            "orders/$id/expenses/${expense.text("id")}", "DELETE"
                        )
                    },
                    enabled = !busy.value
                ) { Text("Remove") }
            }
        }
        if (canEdit) FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // apply runs inside the FlowRow's scope, which lets the FlowRowScope extension Content
            // be called.
            OrderActionsContent(id, order, busy, editor).apply { Content() }
        }
        // The notice shows regardless of canEdit, so read-only viewers also see that checkout is
        // awaiting approval.
        if (order.text("status") == "CheckoutRequested") {
            Text(
                "Checkout is awaiting approval. Tap the notification bell to review and complete this request.",
                color = attention
            )
        }
    }
}
