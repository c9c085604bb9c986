package com.eltator.waiter

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The form of edit in a sheet, with the photo upload and address import, and the new category and
 * new counter forms. Save hands the checked body to onSubmit; a read-only form has no Save.
 */
@Composable
internal fun RecordEditorSheet(
    edit: Editor,
    vm: WaiterViewModel,
    ui: UiState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    busy: MutableState<Boolean>,
    serverError: String,
    onDismiss: () -> Unit,
    onSubmit: (JsonObject) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A field starts from the record being edited, or from its initial value when the record has none.
    val values = remember(edit) {
        mutableStateMapOf<String, String>().apply {
            edit.fields.forEach { put(it.key, edit.initial?.text(it.key)?.ifBlank { null } ?: it.initial) }
        }
    }
    val working = remember(edit) { mutableStateOf(false) }
    val error = remember(edit) { mutableStateOf("") }
    val nameError = remember(edit) { mutableStateOf("") }
    val showImageSearch = remember(edit) { mutableStateOf(false) }
    val addedReferences = remember(edit) { mutableStateMapOf<String, JsonObject>() }
    val newCategoryName = remember(edit) { mutableStateOf("") }
    val showCategoryForm = remember(edit) { mutableStateOf(false) }
    val newCounterName = remember(edit) { mutableStateOf("") }
    val showCounterForm = remember(edit) { mutableStateOf(false) }
    val onUploadImage: suspend (ByteArray, String) -> String = { bytes, mime -> uploadImageFile(vm, ui, bytes, mime) }
    val onImportImage: suspend (String) -> String = { url -> importImageUrl(vm, ui, url) }
    val onCreateCategory: suspend (String) -> JsonObject = { name -> createLookup(vm, ui, lookups, "categories", name) }
    val onCreateCounter: suspend (String) -> JsonObject = { name -> createLookup(vm, ui, lookups, "counters", name) }
    val uploadLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { uploadRecordImage(context, uri, onUploadImage, values, working, error) }
    }
    val readOnly = edit.method.isBlank()
    val disabled = busy.value || working.value
    FormSheet(
        title = edit.title,
        busy = disabled,
        onDismiss = onDismiss,
        content = {
            RecordEditorForm(
                edit, onUploadImage, onImportImage, values, disabled || readOnly, serverError, showImageSearch,
                uploadLauncher, lookups.value, addedReferences, onCreateCategory, newCategoryName, showCategoryForm,
                onCreateCounter, newCounterName, showCounterForm, error,
            )()
        },
    ) {
        if (!readOnly) {
            Button(onClick = { formBody(edit, values, error)?.let(onSubmit) }, enabled = !disabled) {
                Text(if (busy.value) "Saving…" else "Save")
            }
        }
    }
    if (showImageSearch.value) {
        val address = remember { mutableStateOf("") }
        NameFormDialog("Search images", "Image address", address, showImageSearch, working, nameError) {
            Button(
                onClick = {
                    scope.launch {
                        working.value = true
                        nameError.value = ""
                        try {
                            values["imageUrl"] = onImportImage(address.value.trim())
                            showImageSearch.value = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            nameError.value = e.message ?: "The web image could not be imported."
                        } finally {
                            working.value = false
                        }
                    }
                },
                enabled = !working.value && address.value.isNotBlank(),
            ) { Text("Upload") }
        }
    }
    if (showCategoryForm.value) {
        NameFormDialog("Add New Category", "Category name", newCategoryName, showCategoryForm, working, nameError) {
            Button(
                onClick = {
                    // The new category is chosen in the form's category field.
                    val key = edit.fields.firstOrNull { it.source == "categories" }?.key ?: "categoryId"
                    scope.launch { createReference(onCreateCategory, "categories", key, addedReferences, values, working, nameError, newCategoryName, showCategoryForm) }
                },
                enabled = !working.value && newCategoryName.value.isNotBlank(),
            ) { RecordEditorCreateLabel(working) }
        }
    }
    if (showCounterForm.value) {
        NameFormDialog("New counter", "Name", newCounterName, showCounterForm, working, nameError) {
            RecordEditorCreateButton(scope, working, nameError, onCreateCounter, newCounterName, addedReferences, values, showCounterForm)
        }
    }
}

/** A one-field dialog: the name, its error, Cancel and the given create button. */
@Composable
private fun NameFormDialog(
    title: String,
    label: String,
    name: MutableState<String>,
    show: MutableState<Boolean>,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    confirm: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = { if (!working.value) show.value = false },
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(name.value, { name.value = it }, label = { Text(label) }, singleLine = true, enabled = !working.value, modifier = Modifier.fillMaxWidth())
                if (error.value.isNotBlank()) Text(error.value, color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = confirm,
        dismissButton = { RecordEditorCancelButton(show, working) },
    )
}

/** Creates a category or counter named name, and adds it to the lookups of its source. */
private suspend fun createLookup(
    vm: WaiterViewModel,
    ui: UiState,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    source: String,
    name: String
): JsonObject {
    val created = JsonParser.parseString(vm.api.call("api/$source", ui.shop, "POST", mapOf("name" to name))).asJsonObject
    lookups.value = lookups.value + (source to lookups.value[source].orEmpty() + created)
    return created
}

/**
 * Creates the record named in name, keeps it among the form's added references of source and
 * chooses it in the field key. The form closes on success; a failure shows in error.
 */
private suspend fun createReference(
    create: suspend (String) -> JsonObject,
    source: String,
    key: String,
    addedReferences: SnapshotStateMap<String, JsonObject>,
    values: SnapshotStateMap<String, String>,
    working: MutableState<Boolean>,
    error: MutableState<String>,
    name: MutableState<String>,
    show: MutableState<Boolean>
) {
    working.value = true
    error.value = ""
    try {
        val created = create(name.value.trim())
        addedReferences["$source:${created.text("id")}"] = created
        values[key] = created.text("id")
        show.value = false
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "Request failed."
    } finally {
        working.value = false
    }
}

/** Creates the counter named in newCounterName and chooses it as the form's counter. */
internal suspend fun createAndChooseCounter(
    onCreateCounter: suspend (String) -> JsonObject,
    addedReferences: SnapshotStateMap<String, JsonObject>,
    values: SnapshotStateMap<String, String>,
    working: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    newCounterName: MutableState<String>,
    showCounterForm: MutableState<Boolean>
) = createReference(onCreateCounter, "counters", "counterId", addedReferences, values, working, errorMessage, newCounterName, showCounterForm)

@Composable
internal fun RecordEditorCreateLabel(working: MutableState<Boolean>) {
    Text(if (working.value) "Adding…" else "Add")
}

/**
 * The body of edit from values, starting from a copy of the record being edited, or null with the
 * first problem in error. Required fields need a value, numbers must parse, a PIN has four digits,
 * and a date is YYYY-MM-DD or YYYY-MM-DDTHH:mm. Numbers, booleans and references are sent as JSON
 * numbers and booleans; a blank PIN is left out so the current one stays.
 */
private fun formBody(edit: Editor, values: Map<String, String>, error: MutableState<String>): JsonObject? {
    val body = edit.initial?.deepCopy() ?: JsonObject()
    for (field in edit.fields) {
        val value = values[field.key].orEmpty().trim()
        val problem = when {
            value.isBlank() -> if (field.required) "${field.label} is required." else null
            field.kind == "int" && value.toIntOrNull() == null -> "${field.label} must be a whole number."
            field.kind in listOf("decimal", "percentage", "signed") && value.toBigDecimalOrNull() == null -> "${field.label} must be a number."
            field.kind == "pin" && !Regex("\\d{4}").matches(value) -> "Enter a 4-digit PIN."
            field.kind == "date" && runCatching { LocalDate.parse(value) }.isFailure && runCatching { LocalDateTime.parse(value) }.isFailure ->
                "${field.label}: enter a valid date."
            else -> null
        }
        if (problem != null) {
            error.value = problem
            return null
        }
        when {
            value.isBlank() && field.kind == "pin" -> body.remove(field.key)
            value.isBlank() && field.kind != "text" -> body.add(field.key, JsonNull.INSTANCE)
            field.kind == "int" || (field.kind == "reference" && value.toIntOrNull() != null) -> body.addProperty(field.key, value.toInt())
            field.kind in listOf("decimal", "percentage", "signed") -> body.addProperty(field.key, value.toBigDecimal())
            field.kind == "bool" -> body.addProperty(field.key, value == "true")
            else -> body.addProperty(field.key, value)
        }
    }
    error.value = ""
    return body
}

/** The checkout of order: its charges, discount and tax, and Complete or Complete & print. */
@Composable
internal fun CheckoutSheet(
    order: JsonObject,
    settings: JsonObject?,
    scope: CoroutineScope,
    vm: WaiterViewModel,
    ui: UiState,
    path: String,
    module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String>,
    selectedFilter: MutableState<String>,
    menuPage: MutableIntState,
    selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState,
    selectedFloorId: MutableState<String>,
    busy: MutableState<Boolean>,
    checkout: MutableState<JsonObject?>,
    detail: MutableState<JsonObject?>,
    bluetoothDocument: MutableState<RestaurantPrintDocument?>,
    search: MutableState<String>,
    menuPageSize: Int,
    lookups: MutableState<Map<String, List<JsonObject>>>,
    records: MutableState<List<JsonObject>>,
    error: MutableState<String>,
) {
    val isTakeaway = order.text("isTakeaway") == "true"
    // Blank server values start as "0"; the tax rate starts from the shop's settings.
    val tableCharge = remember(order) { mutableStateOf(order.text("tableCharge").ifBlank { "0" }) }
    val serviceCharge = remember(order) { mutableStateOf(order.text("serviceCharge").ifBlank { "0" }) }
    val deliveryFee = remember(order) { mutableStateOf(order.text("deliveryFee").ifBlank { "0" }) }
    val discountPercent = remember(order) { mutableStateOf(order.text("discountPercent").ifBlank { "0" }) }
    val checkoutTaxRate = remember(order) { mutableStateOf(settings?.text("taxRate")?.ifBlank { "0" } ?: "0") }
    // Text that does not parse becomes NaN, so the checkout is invalid rather than sent as 0.
    fun number(state: MutableState<String>) = state.value.toDoubleOrNull() ?: Double.NaN
    val applicableDeliveryFee = if (isTakeaway) number(deliveryFee) else 0.0
    val charges = listOf(number(tableCharge), number(serviceCharge), applicableDeliveryFee, number(discountPercent), number(checkoutTaxRate))
    val validCheckout = charges.all { it.isFinite() && it >= 0.0 } && number(discountPercent) <= 100.0 && number(checkoutTaxRate) <= 100.0
    val itemsSubtotal = order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("subtotal").toDoubleOrNull() ?: 0.0 } ?: 0.0
    val expenses = order.getAsJsonArray("expenses")?.sumOf { it.asJsonObject.text("amount").toDoubleOrNull() ?: 0.0 } ?: 0.0
    // The discount takes off items only; the tax is on the whole sum, as the server reckons it.
    val discount = if (validCheckout) itemsSubtotal * number(discountPercent) / 100 else 0.0
    val pretax = if (validCheckout) itemsSubtotal - discount + expenses + number(tableCharge) + number(serviceCharge) + applicableDeliveryFee else 0.0
    val tax = if (validCheckout) pretax * number(checkoutTaxRate) / 100 else 0.0
    FormSheet(
        title = "Checkout",
        busy = busy.value,
        onDismiss = { checkout.value = null },
        content = {
            CheckoutForm(order, tableCharge, serviceCharge, isTakeaway, deliveryFee, discountPercent, checkoutTaxRate,
                itemsSubtotal, expenses, discount, tax, settings, pretax, validCheckout, error)
        },
    ) {
        CheckoutActions(
            validCheckout, scope, vm, tableCharge, serviceCharge, applicableDeliveryFee, discountPercent, checkoutTaxRate,
            order, ui, settings ?: JsonObject(), path, module, menuCategoryId, selectedFilter, menuPage, selectedBusinessDate,
            menuTotalCount, selectedFloorId, busy, checkout, detail, bluetoothDocument, search, menuPageSize, lookups, records, error,
        ).Content()
    }
}

/** The ingredients of a menu item: add and remove them, then Save puts the item with its recipe. */
@Composable
internal fun RecipeSheet(
    item: JsonObject,
    scope: CoroutineScope,
    vm: WaiterViewModel,
    ui: UiState,
    recipeState: MutableState<JsonObject?>,
    path: String,
    moduleState: MutableState<ManagementModule>,
    menuCategoryIdState: MutableState<String>,
    selectedFilterState: MutableState<String>,
    searchState: MutableState<String>,
    menuPageSize: Int,
    menuPageState: MutableIntState,
    selectedBusinessDateState: MutableState<LocalDate>,
    menuTotalCountState: MutableIntState,
    lookupsState: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorIdState: MutableState<String>,
    recordsState: MutableState<List<JsonObject>>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    val entries = remember(item) { item.get("ingredients").arrayObjects().toMutableStateList() }
    val ingredientEditor = remember(item) { mutableStateOf<Editor?>(null) }
    val inventory = lookupsState.value["inventory"].orEmpty()
    FormSheet(
        title = "Ingredients · ${item.title()}",
        busy = busyState.value,
        onDismiss = { recipeState.value = null },
        content = { RecipeEditorContent(entries, busyState.value, errorState.value, inventory, ingredientEditor).Content() },
    ) {
        Button(
            onClick = {
                runManagement(scope, busyState, vm, errorState) {
                    saveItemAndReload(item, JsonArray().apply { entries.forEach { add(it) } }, vm, ui, recipeState, path, moduleState, menuCategoryIdState, selectedFilterState, searchState, menuPageSize, menuPageState, selectedBusinessDateState, menuTotalCountState, lookupsState, selectedFloorIdState, recordsState)
                }
            },
            enabled = !busyState.value,
        ) { Text("Save") }
    }
    ingredientEditor.value?.let { edit ->
        // An ingredient is only added to the list here; Save sends the list with the item.
        RecordEditorSheet(edit, vm, ui, lookupsState, busyState, "", onDismiss = { ingredientEditor.value = null }) { body ->
            body.addProperty("inventoryItemName", inventory.firstOrNull { it.text("id") == body.text("inventoryItemId") }?.title().orEmpty())
            entries.add(body)
            ingredientEditor.value = null
        }
    }
}
