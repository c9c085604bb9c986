// Stands in for the restaurant's REST server, which can't be had here: one shop's data in memory
// and the rules the server applies to it (records, orders, notifications, checkout, inventory).
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToLong

class ApiError(val status: Int, message: String) : RuntimeException(message)

fun fail(status: Int, message: String): Nothing = throw ApiError(status, message)

fun JsonObject.str(key: String): String = get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
fun JsonObject.dbl(key: String): Double = str(key).toDoubleOrNull() ?: 0.0
fun JsonObject.int(key: String): Int? = str(key).toDoubleOrNull()?.toInt()
fun JsonObject.bool(key: String): Boolean = str(key).equals("true", true)
fun JsonObject.objects(key: String): List<JsonObject> =
    (get(key) as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()

/** Whole numbers go out without ".0"; other values are kept to 4 decimals. */
fun num(value: Double): JsonPrimitive {
    val rounded = (value * 10000).roundToLong() / 10000.0
    return if (rounded % 1.0 == 0.0 && abs(rounded) < 1e15) JsonPrimitive(rounded.toLong()) else JsonPrimitive(rounded)
}

fun money(value: Double): JsonPrimitive = num((value * 100).roundToLong() / 100.0)
fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
fun label(key: String) = key.replace(Regex("([a-z])([A-Z])"), "$1 $2").lowercase().replaceFirstChar { it.uppercase() }
fun array(items: List<JsonElement>) = JsonArray().apply { items.forEach { add(it) } }

/** A copy without the server's own keys (those starting with "_", such as a staff member's PIN). */
fun out(record: JsonObject) = JsonObject().apply {
    record.entrySet().filterNot { it.key.startsWith("_") }.forEach { add(it.key, it.value.deepCopy()) }
}

/** kind: s text, i whole number, d decimal, b boolean, r reference to another record's id (or null). */
class Field(val key: String, val kind: Char = 's', val required: Boolean = false, val initial: String? = null)

val refs = mapOf("categoryId" to "categories", "menuCategoryId" to "categories", "counterId" to "counters",
    "floorId" to "floors", "tableId" to "tables")

val specs = mapOf(
    "menuitems" to listOf(Field("name", required = true), Field("description"), Field("price", 'd', true),
        Field("categoryId", 'r', true), Field("counterId", 'r'), Field("isAvailable", 'b', initial = "true"),
        Field("imageUrl"), Field("barcode"), Field("isInstantFood", 'b')),
    "tables" to listOf(Field("tableNumber", 'i', true), Field("capacity", 'i', true), Field("floorId", 'r', true),
        Field("status", initial = "Available")),
    "floors" to listOf(Field("name", required = true)),
    "categories" to listOf(Field("name", required = true)),
    "counters" to listOf(Field("name", required = true), Field("usageType"), Field("color")),
    "reservations" to listOf(Field("customerName", required = true), Field("customerPhone", required = true),
        Field("reservationDate", required = true), Field("numberOfPeople", 'i', true), Field("tableId", 'r'),
        Field("status", initial = "Confirmed")),
    "inventory" to listOf(Field("name", required = true), Field("quantity", 'd', true), Field("unit", required = true),
        Field("minimumQuantity", 'd'), Field("costPrice", 'd'), Field("barcode"), Field("showOnMenu", 'b'),
        Field("sellingPrice", 'd'), Field("menuCategoryId", 'r'), Field("imageUrl")),
    "shopexpenses" to listOf(Field("description", required = true), Field("category", required = true),
        Field("amount", 'd', true), Field("expenseDate", required = true), Field("notes")),
    "staffs" to listOf(Field("fullName", required = true), Field("role", required = true), Field("phone"),
        Field("email"), Field("isActive", 'b', initial = "true")),
)

val settingsFields = listOf(Field("shopName", required = true), Field("shopAddress"), Field("shopPhone"),
    Field("logoUrl"), Field("currencySymbol", required = true), Field("language"), Field("taxRate", 'd'),
    Field("autoApproveRequests", 'b'))

val closedStatuses = setOf("Completed", "Cancelled")

class Shop(seed: JsonObject) {
    var settings: JsonObject = seed.getAsJsonObject("settings").deepCopy()
    private val data = (specs.keys + "orders").associateWith { name -> seed.objects(name).map { it.deepCopy() }.toMutableList() }
    private var nextId = 1
    private var nextNotice = 1

    init {
        all("staffs").forEach { it.addProperty("_pin", it.str("pinCode")); it.remove("pinCode") }
        nextId = maxOf(seed.int("nextId") ?: 1, data.values.flatten().maxOfOrNull { (it.int("id") ?: 0) + 1 } ?: 1)
    }

    fun newId() = nextId++
    fun all(name: String): MutableList<JsonObject> = data[name] ?: fail(404, "No such path: api/$name")
    fun find(name: String, id: String): JsonObject? = all(name).firstOrNull { it.str("id") == id && id.isNotEmpty() }
    fun get(name: String, id: String): JsonObject = find(name, id) ?: fail(404, "Record $id was not found.")

    fun paid(order: JsonObject) = order.str("paidAt").isNotBlank()
    fun closed(order: JsonObject) = order.str("status") in closedStatuses
    fun activeOrders(tableId: Int?) = all("orders").filter { tableId != null && it.int("tableId") == tableId && !closed(it) }

    /** A record as the app reads it, with the names of what it refers to. */
    fun view(name: String, record: JsonObject): JsonObject = out(record).apply {
        when (name) {
            "menuitems" -> {
                addProperty("categoryName", find("categories", record.str("categoryId"))?.str("name").orEmpty())
                addProperty("counterName", find("counters", record.str("counterId"))?.str("name").orEmpty())
                if (!has("ingredients")) add("ingredients", JsonArray())
            }
            "tables" -> {
                addProperty("floorName", find("floors", record.str("floorId"))?.str("name").orEmpty())
                addProperty("activeOrderCount", activeOrders(record.int("id")).size)
            }
            "floors" -> add("tables", array(all("tables").filter { it.str("floorId") == record.str("id") }
                .sortedBy { it.int("tableNumber") }.map { view("tables", it) }))
            "reservations" -> find("tables", record.str("tableId"))?.let { addProperty("tableNumber", it.int("tableNumber")) }
            "orders" -> addProperty("tableNumber", find("tables", record.str("tableId"))?.int("tableNumber") ?: 0)
        }
    }

    private fun put(target: JsonObject, field: Field, raw: JsonElement?) {
        val text = raw?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        if (field.required && text.isBlank()) fail(400, "${label(field.key)} is required.")
        when (field.kind) {
            'b' -> target.addProperty(field.key, text.trim().equals("true", true))
            'i', 'd' -> {
                val value = if (text.isBlank()) 0.0 else text.trim().toDoubleOrNull() ?: fail(400, "${label(field.key)} must be a number.")
                target.add(field.key, if (field.kind == 'i') JsonPrimitive(value.toInt()) else num(value))
            }
            'r' -> if (text.isBlank()) target.add(field.key, JsonNull.INSTANCE) else {
                val ref = find(refs.getValue(field.key), text.trim().substringBefore(".")) ?: fail(400, "${label(field.key)} $text was not found.")
                target.addProperty(field.key, ref.int("id"))
            }
            else -> target.addProperty(field.key, text)
        }
    }

    /** Creates (id null) or updates a record of a management list; an update changes only the sent fields. */
    fun save(name: String, id: String?, body: JsonObject): JsonObject {
        val fields = specs[name] ?: fail(404, "No such path: api/$name")
        val old = id?.let { get(name, it) }
        val record = old?.deepCopy() ?: JsonObject().apply { addProperty("id", newId()) }
        for (field in fields) {
            if (old == null) put(record, field, body.get(field.key)?.takeUnless { it.isJsonNull } ?: field.initial?.let(::JsonPrimitive))
            else if (body.has(field.key)) put(record, field, body.get(field.key))
        }
        if (name == "staffs") {
            val pin = body.str("pinCode").trim()
            if (pin.isNotEmpty() && !pin.matches(Regex("\\d{4}"))) fail(400, "The PIN must be 4 digits.")
            if (pin.isNotEmpty()) record.addProperty("_pin", pin) else if (old == null) fail(400, "A 4-digit PIN is required.")
        }
        if (name == "menuitems" && (old == null || body.has("ingredients"))) record.add("ingredients", ingredients(body))
        if (old == null) all(name).add(record) else all(name)[all(name).indexOf(old)] = record
        if (name == "inventory") sellOnMenu(record)
        return record
    }

    private fun ingredients(body: JsonObject) = array(body.objects("ingredients").map { entry ->
        val stock = find("inventory", entry.str("inventoryItemId")) ?: fail(400, "Inventory item ${entry.str("inventoryItemId")} was not found.")
        val quantity = entry.str("quantity").toDoubleOrNull()?.takeIf { it > 0 } ?: fail(400, "Enter a quantity above 0 for ${stock.str("name")}.")
        JsonObject().apply {
            addProperty("inventoryItemId", stock.int("id"))
            addProperty("inventoryItemName", stock.str("name"))
            add("quantity", num(quantity))
            addProperty("unit", entry.str("unit").ifBlank { stock.str("unit") })
        }
    })

    /** "Sell on menu": an inventory item sold as it is gets a menu item of its own, one unit per serving. */
    private fun sellOnMenu(stock: JsonObject) {
        val menu = all("menuitems")
        val linked = menu.firstOrNull { it.str("inventoryItemId") == stock.str("id") }
        if (!stock.bool("showOnMenu")) { linked?.let { menu.remove(it) }; return }
        val item = linked ?: JsonObject().apply {
            addProperty("id", newId()); addProperty("inventoryItemId", stock.int("id")); addProperty("description", "")
            add("counterId", JsonNull.INSTANCE); addProperty("isAvailable", true); menu.add(this)
        }
        item.addProperty("name", stock.str("name"))
        item.add("price", stock.get("sellingPrice"))
        item.addProperty("categoryId", stock.int("menuCategoryId") ?: all("categories").firstOrNull()?.int("id"))
        item.addProperty("barcode", stock.str("barcode"))
        item.addProperty("imageUrl", stock.str("imageUrl"))
        item.addProperty("isInstantFood", true)
        item.add("ingredients", ingredients(JsonObject().apply {
            add("ingredients", array(listOf(JsonObject().apply { addProperty("inventoryItemId", stock.int("id")); addProperty("quantity", 1) })))
        }))
    }

    fun delete(name: String, id: String): JsonObject {
        val record = get(name, id)
        if (name == "tables" && (record.str("status") == "Occupied" || activeOrders(record.int("id")).isNotEmpty()))
            fail(409, "Tables that are occupied or have active orders cannot be deleted.")
        if (name == "floors" && all("tables").any { it.str("floorId") == id })
            fail(409, "Move or remove this floor's tables before deleting it.")
        if (name == "inventory") sellOnMenu(record.deepCopy().apply { addProperty("showOnMenu", false) })
        all(name).remove(record)
        return record
    }

    fun updateSettings(body: JsonObject): JsonObject {
        val next = settings.deepCopy()
        settingsFields.filter { body.has(it.key) }.forEach { put(next, it, body.get(it.key)) }
        if (next.dbl("taxRate") !in 0.0..100.0) fail(400, "The tax rate must be from 0 to 100%.")
        settings = next
        return out(settings)
    }

    // ---- orders ----

    fun setStatus(order: JsonObject, status: String) {
        order.addProperty("status", status)
        // Each time an order starts waiting for approval it gets a new notification id.
        if (status == "Pending" || status == "CheckoutRequested") order.addProperty("_notice", nextNotice++)
        order.addProperty("updatedAt", now())
    }

    private fun occupy(table: JsonObject?) = table?.addProperty("status", "Occupied")

    fun freeTable(tableId: Int?) {
        val table = find("tables", tableId?.toString().orEmpty()) ?: return
        if (activeOrders(tableId).isEmpty() && table.str("status") == "Occupied") table.addProperty("status", "Available")
    }

    private fun open(order: JsonObject) {
        if (closed(order) || paid(order)) fail(409, "This order is paid or closed and can no longer change.")
    }

    /** Stores the checkout charges; the app's create call names two of them differently (discount, takeawayTaxRate). */
    private fun charges(order: JsonObject, source: JsonObject, discountKey: String, taxKey: String) {
        listOf("tableCharge" to "tableCharge", "serviceCharge" to "serviceCharge", "deliveryFee" to "deliveryFee",
            "discountPercent" to discountKey, "taxRate" to taxKey).map { (key, from) ->
            val value = source.str(from).ifBlank { order.str(key) }.ifBlank { "0" }.toDoubleOrNull()
                ?: fail(400, "${label(key)} must be a number.")
            if (value < 0 || (key == "discountPercent" || key == "taxRate") && value > 100)
                fail(400, "Enter non-negative charges and rates from 0 to 100%.")
            key to value
        }.forEach { (key, value) -> order.add(key, num(value)) }
    }

    /** Items (FOC free) less the discount, plus expenses and charges, then tax on the whole sum. */
    fun reprice(order: JsonObject) {
        var items = 0.0
        for (line in order.objects("orderItems")) {
            val subtotal = if (line.bool("isFoc")) 0.0 else line.dbl("unitPrice") * line.dbl("quantity")
            line.add("subtotal", money(subtotal))
            items += subtotal
        }
        val discount = items * order.dbl("discountPercent") / 100
        val pretax = items - discount + order.objects("expenses").sumOf { it.dbl("amount") } +
            order.dbl("tableCharge") + order.dbl("serviceCharge") + order.dbl("deliveryFee")
        val tax = pretax * order.dbl("taxRate") / 100
        order.add("discountAmount", money(discount))
        order.add("taxAmount", money(tax))
        order.add("totalAmount", money(pretax + tax))
    }

    private fun line(source: JsonObject): JsonObject {
        val item = find("menuitems", source.str("menuItemId")) ?: fail(400, "Menu item ${source.str("menuItemId")} was not found.")
        if (!item.bool("isAvailable")) fail(400, "${item.str("name")} is sold out.")
        val quantity = source.int("quantity") ?: 1
        if (quantity < 1) fail(400, "The quantity must be at least 1.")
        return JsonObject().apply {
            addProperty("id", newId())
            addProperty("menuItemId", item.int("id"))
            addProperty("menuItemName", item.str("name"))
            addProperty("quantity", quantity)
            add("unitPrice", item.get("price"))
            addProperty("isFoc", source.bool("isFoc"))
            addProperty("specialInstructions", source.str("specialInstructions"))
            add("counterId", item.get("counterId") ?: JsonNull.INSTANCE)
        }
    }

    fun createOrder(body: JsonObject, me: JsonObject): JsonObject {
        val takeaway = body.bool("isTakeaway")
        val table = if (takeaway) null else find("tables", body.str("tableId")) ?: fail(400, "Choose a table for this order.")
        val lines = body.objects("orderItems")
        if (lines.isEmpty()) fail(400, "Add at least one item to the order.")
        val waiter = find("staffs", body.str("waiterId")) ?: me
        val order = JsonObject().apply {
            addProperty("id", newId())
            addProperty("tableId", table?.int("id"))
            addProperty("isTakeaway", takeaway)
            addProperty("waiterId", waiter.int("id"))
            addProperty("waiterName", waiter.str("fullName"))
            addProperty("notes", body.str("notes"))
            addProperty("createdAt", now())
            add("orderItems", array(lines.map(::line)))
            add("expenses", JsonArray())
        }
        charges(order, body.get("checkout")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject(), "discount", "takeawayTaxRate")
        reprice(order)
        setStatus(order, if (settings.bool("autoApproveRequests")) "InProgress" else "Pending")
        occupy(table)
        all("orders").add(order)
        return order
    }

    fun orderRoute(method: String, path: List<String>, query: Map<String, String>, body: JsonObject, me: JsonObject): JsonElement {
        if (path.size == 1 && method == "GET") return listing("orders", query)
        if (path.size == 1 && method == "POST") return view("orders", createOrder(body, me))
        if (path.size == 2 && method == "GET" && path[1] == "active")
            return array(all("orders").filterNot(::closed).map { view("orders", it) })
        if (path.size == 2 && method == "GET" && path[1] == "dashboard") return dashboard(query)
        val order = get("orders", path[1])
        val sub = path.getOrNull(2)
        val lineId = path.getOrNull(3)
        when {
            sub == null && method == "GET" -> {}
            sub == null && method == "DELETE" -> {
                open(order)
                setStatus(order, "Cancelled")
                order.addProperty("cancelledAt", now())
                order.addProperty("cancelledByStaffId", me.int("id"))
                order.addProperty("cancellationReason", "Cancelled by ${me.str("fullName")}")
                freeTable(order.int("tableId"))
            }
            sub == "table" && method == "PUT" -> {
                if (closed(order)) fail(409, "This order is closed.")
                val table = find("tables", body.str("tableId")) ?: fail(400, "Choose a table.")
                val old = order.int("tableId")
                order.addProperty("tableId", table.int("id"))
                order.addProperty("isTakeaway", false)
                occupy(table)
                freeTable(old)
            }
            sub == "status" && method == "PUT" -> {
                val status = body.str("status")
                if (status !in listOf("Pending", "InProgress", "Ready", "Served", "CheckoutRequested")) fail(400, "Unknown status \"$status\".")
                // A paid order whose guests still sit may still be served; only a closed one is fixed.
                if (closed(order)) fail(409, "This order is closed and can no longer change.")
                if (status == "CheckoutRequested" && order.str("status") == "Pending") fail(409, "The order must be approved before checkout.")
                if (status != order.str("status")) setStatus(order, status)
            }
            sub == "checkout" && method == "POST" -> checkout(order, body)
            sub == "items" && lineId == null && method == "POST" -> { open(order); (order.get("orderItems") as JsonArray).add(line(body)) }
            sub == "items" && lineId != null && method == "PUT" -> {
                open(order)
                val line = order.objects("orderItems").firstOrNull { it.str("id") == lineId } ?: fail(404, "Order item $lineId was not found.")
                val quantity = body.int("quantity") ?: line.int("quantity") ?: 1
                if (quantity < 1) fail(400, "The quantity must be at least 1.")
                line.addProperty("quantity", quantity)
                if (body.has("specialInstructions")) line.addProperty("specialInstructions", body.str("specialInstructions"))
                if (body.has("isFoc")) line.addProperty("isFoc", body.bool("isFoc"))
            }
            sub == "items" && lineId != null && method == "DELETE" -> {
                open(order)
                if (!(order.get("orderItems") as JsonArray).removeAll { (it as JsonObject).str("id") == lineId }) fail(404, "Order item $lineId was not found.")
            }
            sub == "expenses" && lineId == null && method == "POST" -> {
                open(order)
                if (body.str("description").isBlank()) fail(400, "Description is required.")
                val amount = body.str("amount").toDoubleOrNull()?.takeIf { it >= 0 } ?: fail(400, "Enter an amount of 0 or more.")
                (order.get("expenses") as JsonArray).add(JsonObject().apply {
                    addProperty("id", newId()); addProperty("description", body.str("description")); add("amount", money(amount))
                })
            }
            sub == "expenses" && lineId != null && method == "DELETE" -> {
                open(order)
                if (!(order.get("expenses") as JsonArray).removeAll { (it as JsonObject).str("id") == lineId }) fail(404, "Expense $lineId was not found.")
            }
            else -> fail(404, "No such path: api/${path.joinToString("/")}")
        }
        if (method != "GET") { order.addProperty("updatedAt", now()); reprice(order) }
        return view("orders", order)
    }

    /**
     * Records the payment. An approved checkout request of a table order leaves the guests seated: the order stays
     * InProgress with paidAt set and keeps its table until release-paid. Any other checkout completes the order
     * and frees its table.
     */
    fun checkout(order: JsonObject, body: JsonObject) {
        open(order)
        charges(order, body, "discountPercent", "taxRate")
        reprice(order)
        var total = 0.0
        for (line in order.objects("orderItems")) {
            var cost = 0.0
            find("menuitems", line.str("menuItemId"))?.objects("ingredients")?.forEach { ingredient ->
                val stock = find("inventory", ingredient.str("inventoryItemId")) ?: return@forEach
                val used = convert(ingredient.dbl("quantity"), ingredient.str("unit"), stock.str("unit")) * line.dbl("quantity")
                stock.add("quantity", num(stock.dbl("quantity") - used))
                cost += used * stock.dbl("costPrice")
            }
            line.add("inventoryCost", money(cost))
            total += cost
        }
        order.add("inventoryCost", money(total))
        order.addProperty("paidAt", now())
        val seated = order.str("status") == "CheckoutRequested" && !order.bool("isTakeaway")
        setStatus(order, if (seated) "InProgress" else "Completed")
        if (!seated) freeTable(order.int("tableId"))
    }

    private fun unit(name: String): Pair<Char, Double>? = when (name.trim().lowercase()) {
        "g", "gram", "grams" -> 'm' to 1.0
        "kg", "kilogram", "kilograms", "kgs" -> 'm' to 1000.0
        "ml", "millilitre", "milliliter", "millilitres", "milliliters" -> 'v' to 1.0
        "l", "litre", "liter", "litres", "liters" -> 'v' to 1000.0
        else -> null
    }

    private fun convert(quantity: Double, from: String, to: String): Double {
        val source = unit(from)
        val target = unit(to)
        return if (source != null && target != null && source.first == target.first) quantity * source.second / target.second else quantity
    }

    fun releasePaid(id: String): JsonObject {
        val table = get("tables", id)
        val active = activeOrders(table.int("id"))
        if (active.isEmpty() || active.any { !paid(it) }) fail(409, "Only a table whose orders are all paid can be released.")
        active.forEach { setStatus(it, "Completed") }
        table.addProperty("status", "Available")
        return view("tables", table)
    }

    fun notifications() = array(all("orders").filter { it.str("status") == "Pending" || it.str("status") == "CheckoutRequested" }
        .sortedBy { it.int("_notice") }
        .map { order ->
            view("orders", order).apply {
                addProperty("orderId", order.int("id"))
                addProperty("id", order.int("_notice"))
                addProperty("type", if (order.str("status") == "Pending") "NewOrder" else "Checkout")
            }
        })

    fun approve(noticeId: String): JsonObject {
        val order = all("orders").firstOrNull { it.str("_notice") == noticeId && it.str("status") in setOf("Pending", "CheckoutRequested") }
            ?: fail(404, "This notification was already handled.")
        if (order.str("status") == "CheckoutRequested") fail(409, "Review the checkout request to approve it.")
        setStatus(order, "InProgress")
        return view("orders", order)
    }

    /** A refused request leaves the id sequence as it was. */
    fun route(method: String, path: List<String>, query: Map<String, String>, body: JsonObject, me: JsonObject): JsonElement {
        val ids = nextId
        return try { dispatch(method, path, query, body, me) } catch (e: Exception) { nextId = ids; throw e }
    }

    private fun dispatch(method: String, path: List<String>, query: Map<String, String>, body: JsonObject, me: JsonObject): JsonElement {
        val head = path.firstOrNull() ?: fail(404, "No such path: api/")
        val size = path.size
        return when {
            head == "settings" && size == 1 && method == "GET" -> out(settings)
            head == "settings" && size == 1 && method == "PUT" -> updateSettings(body)
            head == "settings" && size == 2 && path[1] == "auto-approve" && method == "PUT" ->
                updateSettings(JsonObject().apply { addProperty("autoApproveRequests", body.bool("enabled")) })
            head == "notifications" && size == 1 && method == "GET" -> notifications()
            head == "notifications" && size == 3 && path[2] == "approve" && method == "POST" -> approve(path[1])
            head == "reports" && size == 2 && method == "GET" -> report(path[1], query)
            head == "tables" && size == 3 && path[2] == "release-paid" && method == "POST" -> releasePaid(path[1])
            head == "orders" -> orderRoute(method, path, query, body, me)
            size == 1 && method == "GET" -> listing(head, query)
            size == 1 && method == "POST" -> view(head, save(head, null, body))
            size == 2 && method == "GET" -> view(head, get(head, path[1]))
            size == 2 && method == "PUT" -> view(head, save(head, path[1], body))
            size == 2 && method == "DELETE" -> view(head, delete(head, path[1]))
            else -> fail(404, "No such path: api/${path.joinToString("/")}")
        }
    }
}
