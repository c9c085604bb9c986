/*
 * Shows a recipe's per-serving ingredient list as Compose UI and lets the user remove or add
 * entries. Each row pairs an entry's inventory item name with its quantity and unit. Removal edits
 * the shared snapshot list in place. Adding only opens a form by setting the editor state the
 * caller passed in. While busy is true, both actions are disabled.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * The caller owns entries and ingredientEditor, and this class writes to both directly. The busy,
 * error and inventory values are only read.
 */
internal class RecipeEditorContent(
    private val entries: SnapshotStateList<JsonObject>,
    private val busy: Boolean,
    private val error: String,
    private val inventory: List<JsonObject>,
    private val ingredientEditor: MutableState<Editor?>
)
{
    
    @Composable
    fun Content()
    {
        Column(
            Modifier,
            Arrangement.spacedBy(12.dp),
            Alignment.Start
        )
        {
            Text("Recipe quantities per serving", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text("Stock is deducted when the order is completed, just as on desktop.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            // Iterates a copy made by toList. Each delete lambda keeps the index the entry had
            // when this pass was composed. Changing the snapshot list triggers recomposition,
            // which captures fresh indices.
            entries.toList().forEachIndexed { index, entry ->
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f))
                {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .padding(14.dp), Arrangement.Start, Alignment.CenterVertically
                    )
                    {
                        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                            // Looks up the entry's inventoryItemId among the inventory items. If
                            // the id is missing, for example because the item was deleted, the
                            // name stored on the entry is shown instead.
                            val item = inventory.firstOrNull { it.text("id") == entry.text("inventoryItemId") }
                            val name = item?.title() ?: entry.text("inventoryItemName")
                            Text(name, fontWeight = FontWeight.SemiBold)
                            Text("${quantity(entry.text("quantity"))} ${entry.text("unit")} per serving", style = MaterialTheme.typography.bodyMedium)
                        }
                        // Removing index 1 from three entries shifts the last entry down to index
                        // 1.
                        IconButton(
                            onClick = { entries.removeAt(index) },
                            enabled = !busy,
                            content = { Icon(
                                imageVector = Icons.Default.Delete,
                                contentDescription = "Remove"
                            ) }
                        )
                    }
                }
            }
            // Opens a three-field form: an inventory reference, a decimal quantity and a unit. The
            // entry itself is not added here.
            TextButton(onClick = {
                ingredientEditor.value = Editor("Add ingredient", "", "POST", listOf(
                    reference("inventoryItemId", "Inventory item", "inventory"),
                    field("quantity", "Quantity per serving", "decimal"),
                    field("unit", "Unit")
                ))
            }, enabled = !busy, content = {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = null
                )
                Text("  Add ingredient")
            })
            // A blank message renders nothing, so an empty error hides the line.
            if (error.isNotBlank()) Text(error, color = MaterialTheme.colorScheme.error)
        }
    }
}
