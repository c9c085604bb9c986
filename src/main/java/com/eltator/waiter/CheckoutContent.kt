/*
 * Renders one action button for an order. When editing is allowed it shows Checkout, which puts
 * the order into the shared checkout state. Otherwise a completed order gets Print, which builds a
 * receipt document into the shared Bluetooth document state. Any other status shows nothing.
 */
package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject

internal class CheckoutContent(
    private val canEdit: Boolean,
    private val order: JsonObject,
    private val busy: MutableState<Boolean>,
    private val checkout: MutableState<JsonObject?>,
    private val lookups: MutableState<Map<String, List<JsonObject>>>,
    private val bluetoothDocument: MutableState<RestaurantPrintDocument?>,
) {
    @Composable
    fun Content() {
        // Editing comes first, so an editable order never shows Print, even when its status is
        // "Completed".
        if (canEdit) {
            Button(
                onClick = { checkout.value = order },
                enabled = !busy.value
            ) { Text("Checkout") }
        } else if (order.text("status") == "Completed") {
            Button(
                onClick = {
                    bluetoothDocument.value =
                        receiptDocument(order, lookups.value["settings"]?.firstOrNull())
                }
            ) { Text("Print") }
        }
    }
}
