/*
 * Lays out one order line: the quantity, the name with an optional FOC tag, the item's subtotal,
 * any instructions, and Edit and Remove when canEdit is true. Neither action sends a request
 * itself. Edit stores an Editor with a PUT in editor, and Remove stores a Confirmation with a
 * DELETE in confirmation. Both address orders/<id>/items/<item id>.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

// Body of one order item card; edit and remove actions appear only when editing is allowed.
@Composable
internal fun OrderItemContent(item: JsonObject, canEdit: Boolean, id: String, busy: MutableState<Boolean>, editor: MutableState<Editor?>, confirmation: MutableState<Confirmation?>) {
    // The card has 14dp padding on every side and 6dp between the top row, the instructions and
    // the actions.
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The quantity text gets an x suffix, so 2 reads "2x", shown in the primary color.
            Text("${item.text("quantity")}x", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            // The name takes the leftover width so quantity and subtotal keep their size. The FOC
            // suffix is added only when isFoc reads exactly "true".
            Text(item.text("menuItemName") + if (item.text("isFoc") == "true") " \u00b7 FOC" else "", Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            // The subtotal is read from the item and formatted by amount. It is not computed here
            // from quantity and price.
            Text(amount(item.text("subtotal")), fontWeight = FontWeight.Bold)
        }
        // Blank or whitespace-only instructions add no line.
        if (item.text("specialInstructions").isNotBlank()) Text(item.text("specialInstructions"), style = MaterialTheme.typography.bodySmall)

        // When canEdit is false, the action row is left out entirely rather than drawn disabled.
        if (canEdit) {
            // The edit form lists only quantity, as int, and instructions, as not required. All
            // other item properties appear only in the copied starting values.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The editor gets a deep copy, so changes made in the form do not alter the
                // displayed item before the PUT is sent. Both actions stay disabled while busy is
                // true.
                TextButton(onClick = {
                    editor.value = Editor("Edit item", "orders/$id/items/${item.text("id")}", "PUT", listOf(
                        field("quantity", "Quantity", "int"), field("specialInstructions", "Instructions", required = false)
                    ), item.deepCopy())
                }, enabled = !busy.value) { Text("Edit") }
                // Removal waits for confirmation and then sends a DELETE to the same item path
                // used for editing.
                TextButton(onClick = {
                    confirmation.value = Confirmation("Remove ${item.text("menuItemName")}?", "orders/$id/items/${item.text("id")}", "DELETE")
                }, enabled = !busy.value, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)) { Text("Remove") }
            }
        }
    }
}
