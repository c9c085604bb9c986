/*
 * Builds one editing form from an Editor's field list and picks a control by each field's key and
 * kind: a photo block, switches, date fields, a recipe unit dropdown, inventory suggestions,
 * choice and reference dropdowns, and plain or PIN text fields. Every control reads its text from
 * values and writes each change back there, so values holds the whole form state. Photo search,
 * upload and new category or counter only set flags, clear a name or launch uploadLauncher. None
 * of the suspend callbacks are invoked here. Local and server errors share one line at the end.
 */
package com.eltator.waiter

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.google.gson.JsonObject

/**
 * Draws the fields of edit as one form and reads and writes each field's text in values, keyed by
 * field key. Every kind, booleans and dates included, is stored as a string. The dialogs and
 * pickers that this form opens are driven through the shared MutableState flags passed in.
 */
internal class RecordEditorForm(
    private val edit: Editor,
    private val onUploadImage: (suspend (ByteArray, String) -> String)?,
    private val onImportImage: (suspend (String) -> String)?,
    private val values: SnapshotStateMap<String, String>,
    private val disabled: Boolean,
    private val serverError: String,
    private val showImageSearch: MutableState<Boolean>,
    private val uploadLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val lookups: Map<String, List<JsonObject>>,
    private val addedReferences: SnapshotStateMap<String, JsonObject>,
    private val onCreateCategory: (suspend (String) -> JsonObject)?,
    private val newCategoryName: MutableState<String>,
    private val showCategoryForm: MutableState<Boolean>,
    private val onCreateCounter: (suspend (String) -> JsonObject)?,
    private val newCounterName: MutableState<String>,
    private val showCounterForm: MutableState<Boolean>,
    private val error: MutableState<String>,
) {
    /**
     * Recomposes whenever values, addedReferences or a MutableState it reads changes, since all of
     * these are snapshot state. disabled is a fixed value for this instance.
     */
    @Composable
    operator fun invoke() {
        // The photo caption, surface, button row and remove button are separate children, so each
        // sits 16dp from the next, like the fields.
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // The photo block needs both callbacks, even though the shown buttons only flip
            // showImageSearch and start uploadLauncher.
            if (edit.fields.any { it.key == "imageUrl" }
                && onUploadImage != null && onImportImage != null) {
                // A missing key is treated as "", the same as no photo.
                val imageUrl = values["imageUrl"].orEmpty()
                // The caption is drawn whether or not a photo is set.
                Text(
                    "Menu photo",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
                // The fixed 180dp height keeps the form from shifting when a photo loads or is
                // removed.
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(180.dp)
                ) {
                    // A blank URL leaves the 180dp surface empty as a placeholder.
                    if (!imageUrl.isBlank()) {
                        // Coil loads the URL asynchronously, and Crop fills the whole surface by
                        // cutting off whatever exceeds its aspect ratio. The null
                        // contentDescription leaves the image unlabeled for accessibility.
                        AsyncImage(
                            model = imageUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                }
                // Both buttons take weight 1f, so they split the row width equally.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This only sets showImageSearch to true. The form never sets it back to
                    // false.
                    OutlinedButton(
                        onClick = { showImageSearch.value = true },
                        modifier = Modifier.weight(1f),
                        enabled = !disabled
                    ) {
                        Text("Search images")
                    }
                    OutlinedButton(
                        onClick = { uploadLauncher.launch("image/*") },
                        modifier = Modifier.weight(1f),
                        enabled = !disabled
                    ) {
                        Text("Upload")
                    }
                }
                // The remove action appears only while a photo URL is set.
                if (!imageUrl.isBlank()) {
                    // Removing stores "" rather than deleting the key, so imageUrl stays in values
                    // as blank.
                    TextButton(
                        onClick = { values["imageUrl"] = "" },
                        enabled = !disabled
                    ) {
                        Text("Remove photo")
                    }
                }
            }
            // imageUrl and logoUrl never get a generic editor. imageUrl is edited only through the
            // photo block above, so it has no control at all when either callback is null. logoUrl
            // has no control on this form.
            edit.fields.filterNot {
                // The remaining fields keep their edit.fields order, so the form shows them in the
                // order the Editor lists them.
                it.key == "imageUrl" || it.key == "logoUrl"
            }.forEach { field ->
                val value = values[field.key].orEmpty()
                // Kinds not listed here, such as int, decimal or pin, fall through to the plain
                // text field below.
                when(field.kind) {
                    "bool" -> {
                        // The switch and its label share one tinted rounded surface, which wraps
                        // its content rather than filling the width.
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = .35f)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // Booleans are kept as the strings "true" and "false". A missing
                                // or any other value shows as off.
                                Switch(
                                    checked = value == "true",
                                    onCheckedChange = { checked -> values.put(field.key, (if (checked) "true" else "false")) },
                                    enabled = !disabled
                                )
                                // Long labels wrap to at most two lines and are cut after that.
                                Text(
                                    field.label,
                                    modifier = Modifier.padding(start = 8.dp),
                                    maxLines = 2,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                    "date" ->
                        DateFormField(field, value, !disabled, { values[field.key] = it })
                    "text" -> {
                        // The unit becomes a dropdown only when the editor title is exactly "Add
                        // ingredient"; every other "unit" field stays free text. The stock unit
                        // comes from the inventory lookup whose id equals
                        // values["inventoryItemId"]. If that item is missing or has no unit, the
                        // stock unit is "".
                        if (field.key == "unit" && edit.title == "Add ingredient") {
                            // Recipe units depend on the stock unit of the chosen inventory item
                            val unit = lookups["inventory"].orEmpty().firstOrNull { item ->
                                item.text("id") == values["inventoryItemId"]
                            }?.text("unit") ?: ""
                            // The stock unit is passed even when blank. An empty result disables
                            // the unit button below.
                            val unitChoices = recipeUnitChoices(unit)
                            // This remembered state is tied to the field's position in the loop,
                            // so each dropdown opens and closes on its own.
                            var expanded by remember { mutableStateOf(value = false) }
                            Column {
                                Text(
                                    field.label,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // The Box anchors the DropdownMenu to the full-width button it
                                // contains.
                                Box(modifier = Modifier.fillMaxWidth()) {
                                    // Disabled when there are no unit choices, so an empty unit
                                    // menu can never open.
                                    OutlinedButton(
                                        onClick = { expanded = true },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 56.dp),
                                        enabled = !disabled && unitChoices.isNotEmpty(),
                                        shape = RoundedCornerShape(12.dp)
                                    ) {
                                        // Shows the stored unit as is, which is blank until a unit
                                        // is chosen or set by an item pick.
                                        Text(value)
                                    }
                                    // Picking an item closes the menu and then stores the choice.
                                    // Dismissing stores nothing and keeps the old unit.
                                    DropdownMenu(expanded, onDismissRequest = { expanded = false }) {
                                        unitChoices.forEach { choice ->
                                            DropdownMenuItem(
                                                onClick = {
                                                    expanded = false
                                                    values[field.key] = choice
                                                },
                                                text = { Text(choice) }
                                            )
                                        }
                                    }
                                }
                                // The hint is hidden until the chosen inventory item has a
                                // non-blank unit.
                                if (unit.isNotBlank()) {
                                    Text(
                                        "Stock unit: $unit",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                            }
                        } else {
                            // Other text fields get no keyboard options, so they use the default
                            // keyboard, unlike the typed kinds further down.
                            OutlinedTextField(
                                value = value,
                                onValueChange = { values[field.key] = it },
                                label = { Text(field.label) },
                                enabled = !disabled,
                                modifier = Modifier.fillMaxWidth(),
                                shape = RoundedCornerShape(12.dp)
                            )
                        }
                    }
                    "choice",
                    "reference" -> {
                        // Picking an inventory item also overwrites values["unit"] with the first
                        // unit choice for that item's stock unit, or "" when there is none. This
                        // way a unit chosen for the previous item never stays behind. The "unit"
                        // key is written even if the form has no unit field.
                        if (field.kind == "reference" && field.source == "inventory") {
                            // Receives the whole inventory lookup, the stored id and the enabled
                            // flag. The callback gets the picked id as a string.
                            InventorySuggestionField(
                                field.label,
                                value,
                                lookups["inventory"].orEmpty(),
                                !disabled
                            ) { selected ->
                                values[field.key] = selected
                                // The unit is looked up by the selected id passed to the callback,
                                // so it never depends on the order in which values is updated.
                                val selectedUnit = lookups["inventory"].orEmpty().firstOrNull { item ->
                                    item.text("id") == selected
                                }?.text("unit") ?: ""
                                // Because the first choice is written at once, an Add ingredient
                                // form's unit button already shows a unit without being opened.
                                values["unit"] = recipeUnitChoices(selectedUnit).firstOrNull() ?: ""
                            }
                        } else {
                            // Choice options use each option as both stored value and label.
                            // Reference options join the source's lookups with the added
                            // references whose key starts with "<source>:". distinctBy keeps the
                            // first entry for each id, so a lookup entry wins over an added one
                            // with the same id. For example, lookups {id 1} plus added
                            // "categories:1" and "categories:2" give ids 1 and 2, and "counters:3"
                            // is left out.
                            val options = when (field.kind) {
                                "choice" -> field.options.map { it to it }
                                else -> (lookups[field.source].orEmpty() + addedReferences.filterKeys { k ->
                                    k.startsWith("${field.source}:")
                                }.values).distinctBy { it.text("id")
                                }.map { it.text("id") to it.title() }
                            }
                            // Local UI state that starts closed. It is opened only by the button
                            // below and is never written to values.
                            var expanded by remember { mutableStateOf(value = false) }
                            // The label takes the leftover width, which pushes any New category or
                            // New counter button to the end of the row.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    field.label,
                                    modifier = Modifier.weight(1f),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium
                                )
                                // The pending name is cleared before each open so the form never
                                // shows the last typed name.
                                if (field.source == "categories" && onCreateCategory != null) {
                                    // This button appears only for a categories source with
                                    // onCreateCategory set. The form never invokes that callback
                                    // and only raises showCategoryForm.
                                    TextButton(
                                        onClick = {
                                            newCategoryName.value = ""
                                            showCategoryForm.value = true
                                        },
                                        enabled = !disabled
                                    ) {
                                        Text("New category")
                                    }
                                }
                                // Counters follow the same pattern with onCreateCounter and
                                // showCounterForm. A field has one source, so at most one of the
                                // two buttons shows.
                                if (field.source == "counters" && onCreateCounter != null) {
                                    TextButton(
                                        onClick = {
                                            newCounterName.value = ""
                                            showCounterForm.value = true
                                        },
                                        enabled = !disabled
                                    ) {
                                        Text("New counter")
                                    }
                                }
                            }
                            // As with the unit menu, the Box anchors this DropdownMenu to the
                            // button.
                            Box(modifier = Modifier.fillMaxWidth()) {
                                // Unlike the unit button, this one stays enabled with no options,
                                // so it can open an empty menu.
                                OutlinedButton(
                                    onClick = { expanded = true },
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 56.dp),
                                    enabled = !disabled,
                                    shape = RoundedCornerShape(12.dp)
                                ) {
                                    // When the stored value is empty or matches no option, for
                                    // example a deleted reference, the field label is shown in its
                                    // place.
                                    Text(
                                        options.firstOrNull { it.first == value }?.second
                                            ?: field.label,
                                        modifier = Modifier.weight(1f),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                    // A fixed arrow glyph after the label, which takes the
                                    // remaining width and ellipsizes on one line.
                                    Text("▾")
                                }
                                DropdownMenu(
                                    expanded = expanded,
                                    onDismissRequest = { expanded = false }
                                ) {
                                    // Choice options keep their given order. Reference options
                                    // list the lookup entries first, then the added references.
                                    // Each pick stores the pair's first value: the option itself
                                    // for a choice, or the id for a reference.
                                    options.forEach { choice ->
                                        DropdownMenuItem(
                                            onClick = {
                                                expanded = false
                                                values[field.key] = choice.first
                                            },
                                            text = { Text(choice.second) }
                                        )
                                    }
                                }
                            }
                        }
                    }
                    else -> {
                        // A pin value keeps only its digits and is cut to four, so typing or
                        // pasting "12a345" stores "1234". Other kinds are stored as typed, with no
                        // numeric check; the kind only picks the keyboard. Among pin fields, only
                        // the first in edit.fields gets "Create PIN" as supporting text and every
                        // later one gets "Confirm PIN".
                        OutlinedTextField(
                            value = value,
                            onValueChange = {
                                // PIN fields keep at most four digits
                                val pinLimited = if (field.kind == "pin") it.filter(Char::isDigit).take(4) else it
                                values[field.key] = pinLimited
                            },
                            label = {
                                Text(field.label)
                            },
                            enabled = !disabled,
                            modifier = Modifier.fillMaxWidth(),
                            visualTransformation = if (field.kind == "pin") PasswordVisualTransformation() else VisualTransformation.None,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = when (field.kind) {
                                    "int" -> KeyboardType.Number
                                    "decimal" -> KeyboardType.Decimal
                                    "signed" -> KeyboardType.Text
                                    "percentage" -> KeyboardType.Decimal
                                    "pin" -> KeyboardType.NumberPassword
                                    else -> KeyboardType.Text
                                }
                            ),
                            supportingText = {
                                val label = if (edit.fields.firstOrNull { it.kind == "pin" }?.key == field.key
                                ) "Create PIN" else "Confirm PIN"
                                if (field.kind == "pin") Text(label)
                            },
                            shape = RoundedCornerShape(12.dp)
                        )
                    }
                }
            }
            // Only one message shows at a time. A local error takes precedence over serverError.
            if (error.value.isNotBlank() || serverError.isNotBlank()) {
                // For example, a local "Name is required" hides any serverError, which shows again
                // once error is blank.
                val text =
                    error.value.ifBlank {
                        serverError
                    }
                // Errors are drawn last, below every field.
                Text(text, color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
