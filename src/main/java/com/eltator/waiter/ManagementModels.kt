/*
 * Describes the management screens as data: each module gives an API path, its form fields, and
 * flags for editing, deleting and singleton records. The field, choice and reference helpers fill
 * FormField defaults so the module table stays short. The JSON helpers read Gson responses
 * leniently, returning empty strings, empty lists or fallback titles instead of throwing on
 * missing or non-primitive values. Also here are the delete rule for tables, the recipe units
 * allowed for a stock unit, and the dashboard query path with its UTC offset.
 */
package com.eltator.waiter

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneId

/**
 * Dashboard and Reports are neither editable nor deletable, Orders and Reservations cannot be
 * edited, and Settings is a single record that cannot be deleted. As a top-level val this list is
 * built once, so the expense date default is the day it was first accessed, not the day a form
 * opens.
 */
internal val managementModules = listOf(
    ManagementModule("Dashboard", "orders/dashboard", editable = false, deletable = false),
    ManagementModule("Orders", "orders", editable = false),
    ManagementModule("Menu", "menuitems", listOf(
        field("name", "Name"),
        field("description", "Description", required = false),
        field("price", "Price", "decimal"),
        reference("categoryId", "Category", "categories"),
        reference("counterId", "Counter", "counters", false),
        field("isAvailable", "Available", "bool", initial = "true"),
        field("imageUrl", "Image URL", required = false)
    )),
    ManagementModule("Tables", "tables", listOf(
        field("tableNumber", "Table number", "int"),
        field("capacity", "Seats", "int"),
        reference("floorId", "Floor", "floors"),
        choice("status", "Status", "Available", "Occupied", "Reserved", "OutOfService")
    )),
    ManagementModule("Reservations", "reservations", listOf(
        field("customerName", "Customer name"),
        field("customerPhone", "Phone"),
        field("reservationDate", "Date and time (YYYY-MM-DDTHH:mm)", "date"),
        field("numberOfPeople", "Guests", "int"),
        reference("tableId", "Table", "tables", false)
    ), editable = false),
    ManagementModule("Inventory", "inventory", listOf(
        field("name", "Name"),
        field("quantity", "Quantity", "decimal"),
        field("unit", "Unit"),
        field("minimumQuantity", "Minimum quantity", "decimal", initial = "0"),
        field("costPrice", "Cost per unit", "decimal", initial = "0"),
        field("barcode", "Barcode (scan or type)", required = false),
        field("showOnMenu", "Sell on menu", "bool", initial = "false"),
        field("sellingPrice", "Selling price", "decimal", initial = "0"),
        reference("menuCategoryId", "Menu category", "categories", false),
        field("imageUrl", "Image URL", required = false)
    )),
    ManagementModule("Expenses", "shopexpenses", listOf(
        field("description", "Description"),
        field("category", "Category"),
        field("amount", "Amount", "decimal"),
        // Defaults to today's date.
        field("expenseDate", "Date (YYYY-MM-DD)", "date", initial = LocalDate.now().toString()),
        field("notes", "Notes", required = false)
    )),
    ManagementModule("Staff", "staffs", listOf(
        field("fullName", "Full name"),
        choice("role", "Role", "Waiter", "Admin", "Manager", "Cashier", "Kitchen"),
        field("phone", "Phone", required = false),
        field("email", "Email", required = false),
        field("pinCode", "4-digit PIN (leave blank to keep existing PIN)", "pin", required = false),
        field("isActive", "Active", "bool", initial = "true")
    )),
    ManagementModule("Reports", "reports/sales-summary", editable = false, deletable = false),
    ManagementModule("Settings", "settings", listOf(
        field("shopName", "Shop name"),
        field("shopAddress", "Address", required = false),
        field("shopPhone", "Phone", required = false),
        field("logoUrl", "Logo URL", required = false),
        field("currencySymbol", "Currency"),
        choice("language", "Language", "en-US", "my-MM"),
        field("taxRate", "Tax rate (%)", "percentage", initial = "0")
    ), editable = true, deletable = false, singleton = true)
)

/**
 * Insertion order is kept, so report choices appear in this order; each key is a label and each
 * value is a report path segment.
 */
internal val reportChoices = linkedMapOf(
    "Sales summary" to "sales-summary",
    "Top items" to "top-items",
    "Daily menu totals" to "daily-menu-totals",
    "Waiter performance" to "waiter-kpis"
)

/**
 * Defaults give a required text field with an empty initial value.
 */
internal fun field(
    key: String,
    label: String,
    kind: String = "text",
    required: Boolean = true,
    initial: String = ""
) = FormField(key, label, kind, required, initial = initial)

/**
 * The first value is the initial one, e.g. status starts as "Available". At least one value is
 * required, since first() throws on an empty array.
 */
internal fun choice(key: String, label: String, vararg values: String) =
    FormField(key, label, "choice", options = values.toList(), initial = values.first())

/**
 * source holds a path such as "categories" or "floors". A reference has no initial value, and
 * passing false makes it optional.
 */
internal fun reference(key: String, label: String, source: String, required: Boolean = true) =
    FormField(key, label, "reference", required, source = source)

/**
 * A missing key or JSON null gives "", an object or array gives "", and a primitive gives its
 * string form, so 12 becomes "12".
 */
internal fun JsonObject.text(key: String) =
    get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else "" } ?: ""

/**
 * A single object is wrapped as one row and non-object array items are dropped; null, primitives
 * and everything else give an empty list.
 */
internal fun JsonElement.rows(): List<JsonObject> = when {
    isJsonArray -> asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
    isJsonObject -> listOf(asJsonObject)
    else -> emptyList()
}

/**
 * Splits camelCase and capitalises the first letter: "minimumQuantity" becomes "Minimum Quantity"
 * and "imageUrl" becomes "Image Url".
 */
internal fun label(key: String): String =
    key.replace(Regex("([a-z])([A-Z])"), "$1 $2").replaceFirstChar { it.uppercase() }

/**
 * Uses the first non-blank value among the listed keys, then the table number, then the id.
 * Example: {"tableNumber":5} gives "Table 5", and {"id":7} gives "#7".
 */
internal fun JsonObject.title() = listOf("name", "fullName", "customerName", "description",
    "menuItemName", "waiterName", "date")
    .map { text(it) }
    .firstOrNull { it.isNotBlank() }
    ?: text("tableNumber").takeIf { it.isNotBlank() }?.let { "Table $it" }
    ?: "#${text("id")}"

/** Occupied tables and tables with active orders cannot be deleted. */
internal fun canDeleteManagementRecord(module: String, record: JsonObject): Boolean {
    // Other modules are always allowed; a table is blocked when occupied or when activeOrderCount
    // parses to more than 0. A missing or non-numeric count is treated as 0.
    if (module != "Tables") return true
    return record.text("status") != "Occupied" &&
        (record.text("activeOrderCount").toIntOrNull() ?: 0) == 0
}

/** Offers the recipe units compatible with the given stock unit. */
internal fun recipeUnitChoices(stockUnit: String): List<String> =
    when (stockUnit.trim().lowercase()) {
        "g", "gram", "grams" -> listOf("g", "kg")
        "kg", "kilogram", "kilograms", "kgs" -> listOf("kg", "g")
        "ml", "millilitre", "milliliter", "millilitres", "milliliters" -> listOf("ml", "L")
        "l", "litre", "liter", "litres", "liters" -> listOf("L", "ml")
        "each", "piece", "pieces", "pc", "pcs" -> listOf("each")
        else -> listOf(stockUnit.trim()).filter { it.isNotBlank() }
    }

/** Sends the zone's UTC offset, in minutes, at the start of the given date. */
internal fun dashboardPath(
    date: LocalDate,
    zone: ZoneId = ZoneId.systemDefault()
): String {
    // The offset is taken at the start of the day, so a daylight-saving change later that day does
    // not affect it. Example: a zone at +05:30 gives utcOffsetMinutes=330, and one at -04:00 gives
    // -240.
    val offsetMinutes = date.atStartOfDay(zone).offset.totalSeconds / 60
    return "orders/dashboard?date=$date&utcOffsetMinutes=$offsetMinutes"
}
