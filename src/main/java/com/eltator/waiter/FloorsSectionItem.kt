/*
 * Renders the floors part of a lazy grid: a horizontal row with a filter entry and one entry per
 * floor, a delete action for the selected floor, and hint texts. It shares state with the caller
 * through the MutableState holders it is given. Clicking a floor sets selectedFloorId, resets
 * selectedFilter to "All" and replaces records with that floor's "tables" array. Deleting does not
 * call anything here; it stores a Confirmation holding a DELETE request path in confirmation, and
 * whoever reads that state acts on it. Changing these values makes Compose recompose what reads
 * them.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * The lists and selectedFloor are read as given, while the MutableState fields are written back to
 * the caller's state.
 */
internal class FloorsSectionItem(
    private val selectedFloorId: MutableState<String>,
    private val selectedFilter: MutableState<String>,
    private val floors: List<JsonObject>,
    private val selectedFloor: JsonObject?,
    private val floorRecords: List<JsonObject>,
    private val records: MutableState<List<JsonObject>>,
    private val busy: MutableState<Boolean>,
    private val confirmation: MutableState<Confirmation?>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Floors", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    // The filter entry always comes first and sits outside the keyed floor items,
                    // so it takes no floor id key.
                    FloorFilterItem(
                        selectedFloorId = selectedFloorId,
                        selectedFilter = selectedFilter,
                        records = records,
                    )
                }
                // Each floor is keyed by its "id" text, and LazyRow rejects duplicate keys, so ids
                // must be unique within floors. The same id marks the active entry, and on a click
                // it is also written to selectedFloorId.
                items(
                    items = floors,
                    key = { it.text("id") },
                ) { floor ->
                    FloorItem(
                        floor = floor,
                        active = selectedFloorId.value == floor.text("id"),
                        onClick = {
                            selectedFloorId.value = floor.text("id")
                            selectedFilter.value = "All"
                            records.value = floor["tables"].arrayObjects()
                        },
                    )
                }
            }
            // This only appears when selectedFloor is non-null. That value is passed in and is not
            // derived from selectedFloorId here. The button stays disabled while busy or while
            // floorRecords has any entry. For example, a floor with two tables cannot be deleted
            // until both are gone.
            selectedFloor?.let { floor ->
                TextButton(
                    onClick = {
                        confirmation.value = Confirmation(
                            title = "Delete ${floor.text("name")}?",
                            path = "floors/${floor.text("id")}",
                            method = "DELETE",
                        )
                    },
                    enabled = !busy.value && floorRecords.isEmpty(),
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    // The icon gets a null contentDescription because the Delete Floor text beside
                    // it already labels the button.
                    Icon(Icons.Rounded.Delete, contentDescription = null)
                    Text("Delete Floor")
                }
                // This explains why the delete button above is disabled when the floor still has
                // records.
                if (floorRecords.isNotEmpty()) {
                    Text(
                        "Move or remove this floor's tables before deleting it.",
                        style =
                            MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // This hint is hidden while busy is true, so it shows only when no floors exist and
            // nothing is in progress.
            if (floors.isEmpty() && !busy.value) {
                Text(
                    "Add a floor first, then add its tables.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

}
