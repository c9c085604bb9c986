// Stands in for the restaurant's REST server, which can't be had here: its filtered and paged lists,
// the dashboard and the reports, all computed from the shop's stored records and orders.
package stubs

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale

fun zone(query: Map<String, String>): ZoneOffset =
    runCatching { ZoneOffset.ofTotalSeconds((query["utcOffsetMinutes"]?.toIntOrNull() ?: 0) * 60) }
        .getOrElse { fail(400, "utcOffsetMinutes is out of range.") }

fun businessDate(query: Map<String, String>, zone: ZoneOffset): LocalDate =
    query["date"]?.takeIf { it.isNotBlank() }
        ?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrElse { fail(400, "Use a date like 2025-01-31.") } }
        ?: LocalDate.now(zone)

fun day(timestamp: String, zone: ZoneOffset): LocalDate? =
    runCatching { Instant.parse(timestamp).atOffset(zone).toLocalDate() }.getOrNull()

private fun words(element: JsonElement): Sequence<String> = when {
    element.isJsonPrimitive -> sequenceOf(element.asString)
    element.isJsonArray -> element.asJsonArray.asSequence().flatMap(::words)
    element.isJsonObject -> element.asJsonObject.entrySet().asSequence().flatMap { words(it.value) }
    else -> emptySequence()
}

/** A management list with the query parameters described at the top of StubServer.kt. */
fun Shop.listing(name: String, query: Map<String, String>): JsonElement {
    val zone = zone(query)
    var rows = all(name).toList()
    query["date"]?.takeIf { it.isNotBlank() }?.let {
        val date = businessDate(query, zone)
        rows = when (name) {
            "orders" -> rows.filter { day(it.str("createdAt"), zone) == date }
            "shopexpenses" -> rows.filter { it.str("expenseDate").take(10) == date.toString() }
            "reservations" -> rows.filter { it.str("reservationDate").take(10) == date.toString() }
            else -> rows
        }
    }
    for (key in listOf("categoryId", "floorId", "tableId")) query[key]?.takeIf { it.isNotBlank() }?.let { value -> rows = rows.filter { it.str(key) == value } }
    query["status"]?.takeIf { it.isNotBlank() && it != "All" }?.let { value -> rows = rows.filter { it.str("status").equals(value, true) } }
    query["available"]?.takeIf { it.isNotBlank() }?.let { value -> rows = rows.filter { it.bool("isAvailable") == value.toBoolean() } }
    var views = rows.map { view(name, it) }
    query["search"]?.trim()?.takeIf { it.isNotEmpty() }?.let { search -> views = views.filter { row -> words(row).any { it.contains(search, true) } } }
    views = when (name) {
        "orders" -> views.sortedByDescending { it.int("id") }
        "tables" -> views.sortedBy { it.int("tableNumber") }
        "shopexpenses" -> views.sortedByDescending { it.str("expenseDate") }
        else -> views
    }
    val page = query["page"]?.toIntOrNull() ?: return array(views)
    val size = query["pageSize"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
    return JsonObject().apply {
        add("items", array(views.drop((page.coerceAtLeast(1) - 1) * size).take(size)))
        addProperty("totalCount", views.size)
        addProperty("page", page)
        addProperty("pageSize", size)
    }
}

/** Paid orders (cancelled ones left out) whose payment day passes the test. */
private fun Shop.sales(zone: ZoneOffset, keep: (LocalDate?) -> Boolean) =
    all("orders").filter { paid(it) && it.str("status") != "Cancelled" && keep(day(it.str("paidAt"), zone)) }

private fun quantity(lines: List<JsonObject>) = lines.sumOf { it.int("quantity") ?: 0 }

/** Sold menu items, most portions first: revenue is the lines' subtotal, profit that less the ingredient cost. */
private fun itemTotals(orders: List<JsonObject>) = orders.flatMap { it.objects("orderItems") }
    .groupBy { it.str("menuItemId") }.values
    .map { lines ->
        val revenue = lines.sumOf { it.dbl("subtotal") }
        val cost = lines.sumOf { it.dbl("inventoryCost") }
        JsonObject().apply {
            addProperty("menuItemId", lines[0].int("menuItemId"))
            addProperty("itemName", lines[0].str("menuItemName"))
            addProperty("quantity", quantity(lines))
            add("revenue", money(revenue))
            add("inventoryCost", money(cost))
            add("profit", money(revenue - cost))
        }
    }
    .sortedWith(compareByDescending<JsonObject> { it.int("quantity") }.thenByDescending { it.dbl("revenue") })

fun Shop.dashboard(query: Map<String, String>): JsonObject {
    val zone = zone(query)
    val date = businessDate(query, zone)
    val orders = all("orders")
    val created = orders.filter { day(it.str("createdAt"), zone) == date }
    val sold = sales(zone) { it == date }
    val lines = sold.flatMap { it.objects("orderItems") }
    val tables = all("tables")
    val revenue = sold.sumOf { it.dbl("totalAmount") }
    val expenses = all("shopexpenses").filter { it.str("expenseDate").take(10) == date.toString() }.sumOf { it.dbl("amount") }
    val cost = sold.sumOf { it.dbl("inventoryCost") }
    val items = lines.groupBy { it.str("menuItemId") }.values.map { group ->
        JsonObject().apply {
            addProperty("menuItemId", group[0].int("menuItemId"))
            addProperty("menuItemName", group[0].str("menuItemName"))
            addProperty("counterName", find("counters", group[0].str("counterId"))?.str("name").orEmpty())
            addProperty("quantity", quantity(group))
            addProperty("focQuantity", quantity(group.filter { it.bool("isFoc") }))
            add("unitPrice", money(group[0].dbl("unitPrice")))
            add("total", money(group.sumOf { it.dbl("subtotal") }))
        }
    }.sortedByDescending { it.int("quantity") }
    val counters = lines.filter { it.str("counterId").isNotBlank() }.groupBy { it.str("counterId") }.map { (id, group) ->
        val counter = find("counters", id)
        JsonObject().apply {
            addProperty("counterId", id.toIntOrNull())
            addProperty("counterName", counter?.str("name").orEmpty())
            addProperty("usageType", counter?.str("usageType").orEmpty())
            add("counterType", JsonObject().apply { addProperty("color", counter?.str("color")?.ifBlank { null } ?: "#8c8c8c") })
            add("total", money(group.sumOf { it.dbl("subtotal") }))
            addProperty("sipsCount", quantity(group))
        }
    }
    val report = JsonObject().apply {
        addProperty("date", date.toString())
        add("columns", array(listOf("#", "Menu item", "Counter", "Qty", "Unit price", "FOC", "Total").map(::JsonPrimitive)))
        add("rows", array(items.mapIndexed { index, item ->
            array(listOf((index + 1).toString(), item.str("menuItemName"), item.str("counterName"), item.str("quantity"),
                String.format(Locale.ROOT, "%.2f", item.dbl("unitPrice")), item.str("focQuantity"), String.format(Locale.ROOT, "%.2f", item.dbl("total")))
                .map(::JsonPrimitive))
        }))
    }
    return JsonObject().apply {
        addProperty("date", date.toString())
        addProperty("utcOffsetMinutes", zone.totalSeconds / 60)
        addProperty("totalActiveOrders", orders.count { !closed(it) })
        addProperty("pendingOrders", created.count { it.str("status") == "Pending" })
        addProperty("inProgressOrders", created.count { it.str("status") == "InProgress" })
        addProperty("totalOrdersToday", created.size)
        addProperty("completedOrdersToday", sold.size)
        addProperty("availableTables", tables.count { it.str("status") == "Available" })
        addProperty("occupiedTables", tables.count { it.str("status") == "Occupied" })
        addProperty("totalTables", tables.size)
        add("dailyRevenue", money(revenue))
        add("dailyExpenses", money(expenses))
        add("dailyInventoryCost", money(cost))
        add("dailyProfit", money(revenue - expenses - cost))
        addProperty("todaySoldMenuTotal", quantity(lines))
        add("todaySoldMenuItems", array(items))
        add("todayCounterTotals", array(counters))
        add("recentOrders", array(created.sortedByDescending { it.int("id") }.take(5).map { view("orders", it) }))
        add("soldMenuReport", report)
        add("settings", out(settings))
    }
}

fun Shop.report(name: String, query: Map<String, String>): JsonElement {
    val zone = zone(query)
    val end = businessDate(query, zone)
    val days = query["days"]?.toIntOrNull()?.coerceAtLeast(1) ?: 7
    val start = end.minusDays(days - 1L)
    val inRange = { date: LocalDate? -> date != null && !date.isBefore(start) && !date.isAfter(end) }
    return array(when (name) {
        "sales-summary" -> {
            val byDay = sales(zone, inRange).groupBy { day(it.str("paidAt"), zone)!! }
            val spent = all("shopexpenses").filter { inRange(runCatching { LocalDate.parse(it.str("expenseDate").take(10)) }.getOrNull()) }
                .groupBy { LocalDate.parse(it.str("expenseDate").take(10)) }
            (byDay.keys + spent.keys).sortedDescending().map { date ->
                val orders = byDay[date].orEmpty()
                val total = orders.sumOf { it.dbl("totalAmount") }
                val expenses = spent[date].orEmpty().sumOf { it.dbl("amount") }
                val cost = orders.sumOf { it.dbl("inventoryCost") }
                JsonObject().apply {
                    addProperty("date", date.toString())
                    addProperty("orderCount", orders.size)
                    add("totalAmount", money(total))
                    add("expenses", money(expenses))
                    add("inventoryCost", money(cost))
                    add("profit", money(total - expenses - cost))
                }
            }
        }
        "top-items" -> itemTotals(sales(zone) { true })
        "daily-menu-totals" -> itemTotals(sales(zone) { it == end })
        "waiter-kpis" -> sales(zone, inRange).groupBy { it.str("waiterId") }.values.map { orders ->
            JsonObject().apply {
                addProperty("waiterId", orders[0].int("waiterId"))
                addProperty("waiterName", orders[0].str("waiterName"))
                addProperty("ordersServed", orders.size)
                addProperty("tablesServed", orders.mapNotNull { it.int("tableId") }.distinct().size)
                add("revenue", money(orders.sumOf { it.dbl("totalAmount") }))
            }
        }.sortedByDescending { it.dbl("revenue") }
        else -> fail(404, "Unknown report \"$name\".")
    })
}
