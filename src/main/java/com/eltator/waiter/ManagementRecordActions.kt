/*
 * Renders the action buttons for one management record, choosing the set by the current module's
 * title. Menu and Inventory records go to their own action composables and return early. Every
 * other module gets a wrapping row of buttons built from the module's title and its editable,
 * deletable and archive flags. Each click handler is a remembered lambda that passes the record
 * and shared state holders to a helper, and busy is passed to every branch to disable the buttons.
 */
package com.eltator.waiter

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ManagementRecordActions(
    record: JsonObject,
    module: MutableState<ManagementModule>,
    imageLauncher: ManagedActivityResultLauncher<String, Uri?>,
    detail: MutableState<JsonObject?>,
    busy: MutableState<Boolean>,
    editor: MutableState<Editor?>,
    imageTarget: MutableState<JsonObject?>,
    recipe: MutableState<JsonObject?>,
    confirmation: MutableState<Confirmation?>
) {
    // Titles are matched as exact strings, and the return below keeps a Menu record from also
    // reaching the generic row.
    if (module.value.title == "Menu") {
        // The remember keys are the MutableState holders themselves, not their values, so a new
        // module value does not rebuild the lambdas; the helpers receive the holders.
        MenuItemActions(
            busy = busy.value,
            deletable = module.value.deletable && canDeleteManagementRecord(
                module.value.title,
                record
            ),
            onEdit = remember(module, record) { { openEditor(record, module, editor) } },
            onImage = remember(record, imageLauncher) {
                { pickImage(record, imageLauncher, imageTarget) }
            },
            onRecipe = remember(record) { { openRecipe(record, recipe) } },
            onDelete = remember(record, module) { { confirmDelete(record, module, confirmation) } }
        )
        return
    }
    // Here deletable comes only from the module flag, with no per-record canDeleteManagementRecord
    // check, and the delete callback gets no module.
    if (module.value.title == "Inventory") {
        InventoryItemActions(
            busy = busy.value,
            deletable = module.value.deletable,
            onEdit = remember(record, module) { { openEditor(record, module, editor) } },
            onDetail = remember(record) { { openEditorOnly(record, editor) } },
            onDelete = remember(record) { { confirmDeleteOnly(record, confirmation) } }
        )
        return
    }
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        if (module.value.title == "Orders") {
            FilledTonalButton(
                onClick = remember(record) { { openOrderDetail(record, detail) } },
                enabled = !busy.value
            ) { Text("Detail") }
        }
        // An editable module whose field list is empty shows no Edit button.
        if (module.value.editable && module.value.fields.isNotEmpty()) {
            TextButton(
                onClick = remember(module, record) { { openEditor(record, module, editor) } },
                enabled = !busy.value
            ) { Text("Edit") }
        }
        if (module.value.title == "Settings") {
            TextButton(
                onClick = remember(record, imageLauncher) {
                    { pickImage(record, imageLauncher, imageTarget) }
                },
                enabled = !busy.value
            ) { Text("Image") }
        }
        if (module.value.title == "Reservations") {
            TextButton(
                onClick = remember(record) { { openEditorOnly(record, editor) } },
                enabled = !busy.value
            ) { Text("Detail") }
        }
        // For example, an Orders record with status "Completed" or "Cancelled" gets no delete
        // button even when both checks pass; other modules ignore status.
        if (
            module.value.deletable &&
            canDeleteManagementRecord(module.value.title, record) &&
            (module.value.title != "Orders" || record.text("status") !in listOf("Completed", "Cancelled"))
        ) {
            TextButton(
                onClick = remember(module, record) { { confirmDelete(record, module, confirmation) } },
                enabled = !busy.value,
                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
            ) { Text(deleteLabel(module)) }
        }
    }
}

/**
 * Only the label depends on archiveDelete; the click still calls confirmDelete either way.
 */
private fun deleteLabel(module: MutableState<ManagementModule>): String {
    return if (module.value.archiveDelete) "Archive" else "Delete"
}
