/*
 * Adds four buttons to a flow row. None of them acts directly: each stores a new Editor in the
 * shared editor state, and whoever observes that state shows the form. Each Editor gets a title, a
 * path under orders/$id, an HTTP verb string and a list of inputs. The two PUT editors also
 * receive a deep copy of the order. Every button is disabled while busy is true.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlin.collections.listOf

@OptIn(ExperimentalLayoutApi::class)
internal class OrderActionsContent(
    private val id: String,
    private val order: JsonObject,
    private val busy: MutableState<Boolean>,
    private val editor: MutableState<Editor?>,
) {
    @Composable
    fun FlowRowScope.Content() {
        OutlinedButton(
            {
                // The POST editors get no order copy. They start from their own inputs, with
                // quantity pre-set to "1" and instructions optional.
                editor.value = Editor(
                    "Add item", "orders/$id/items", "POST",
                    listOf(
                        reference("menuItemId", "Menu item", "menuitems"),
                        field("quantity", "Quantity", "int", initial = "1"),
                        field("specialInstructions", "Instructions", required = false)
                    )
                )
            },
            enabled = !busy.value
        ) { Text("Add item") }
        TextButton(
            {
                editor.value = Editor(
                    "Move table", "orders/$id/table", "PUT",
                    listOf(reference("tableId", "Table", "tables")), order.deepCopy()
                )
            },
            enabled = !busy.value
        ) { Text("Move table") }
        TextButton(
            {
                editor.value = Editor(
                    "Order status", "orders/$id/status", "PUT",
                    listOf(
                        choice("status", "Status", "Pending", "InProgress", "Ready", "Served")
                    ),
                    order.deepCopy()
                )
            },
            enabled = !busy.value
        ) { Text("Status") }
        TextButton(
            {
                editor.value = Editor(
                    "Add order expense", "orders/$id/expenses", "POST",
                    listOf(
                        field("description", "Description"),
                        field("amount", "Amount", "decimal")
                    )
                )
            },
            enabled = !busy.value
        ) { Text("Add expense") }
    }
}
