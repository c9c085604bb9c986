/*
 * Turns lists of JSON records into printable BusinessReportDocument tables for a restaurant, with
 * one layout per app module and, under "Reports", one per report key. businessReportFor first
 * reads the shop settings for the header and currency, then maps each record to a row of display
 * strings and builds summary pairs from totals over all records. It sends the "Reports" module on
 * to reportDocument, passing the already resolved shop name, details and currency. The small
 * helpers normalise field text before display, and number makes totals use BigDecimal so that
 * missing or bad fields add zero. No state is shared; only displayDate reads the device's zone and
 * locale.
 */
package com.eltator.waiter

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Puts the currency before the amount with one space, so "$" and "12.5" give "$ 12.50"; a
 * non-numeric value such as "n/a" gives "$ n/a".
 */
private fun formatMoney(currency: String, value: String): String =
    "$currency ${amount(value)}"

/** A money amount with no currency symbol, as the dashboard's counter cards show it. */
internal fun formatMoney(value: Double): String = amount(value.toString())

/**
 * A money amount with two decimals, rounded half up: "12.5" gives "12.50" and "10.000" gives
 * "10.00". A value that is not a number is returned as written.
 */
internal fun amount(value: String): String =
    value.trim().toBigDecimalOrNull()?.setScale(2, RoundingMode.HALF_UP)?.toPlainString() ?: value

/**
 * A quantity without trailing zeros: "2.500" gives "2.5" and "3.0" gives "3". A value that is not
 * a number is returned as written.
 */
internal fun quantity(value: String): String =
    value.trim().toBigDecimalOrNull()?.stripTrailingZeros()?.toPlainString() ?: value

/** The number under key; a missing or non-numeric value counts as zero. */
internal fun number(record: JsonObject, key: String): BigDecimal =
    record.text(key).trim().toBigDecimalOrNull() ?: BigDecimal.ZERO

/**
 * An ISO date-time as "dd MMM yyyy · HH:mm" (the document's own timestamp format), or as
 * "dd MMM yyyy" without the time; a plain date is always "dd MMM yyyy". A date-time with an
 * offset is shown in the device's zone, one without an offset as written, and any other text is
 * returned unchanged.
 */
internal fun displayDate(value: String, withTime: Boolean = true): String {
    // The plain-date parse runs first because LocalDate.parse rejects any text with a time part,
    // so only a bare date returns here, and it returns without a time even when withTime is true.
    runCatching { LocalDate.parse(value) }.getOrNull()?.let { return it.format(DateTimeFormatter.ofPattern("dd MMM yyyy")) }
    // An offset or "Z" suffix makes OffsetDateTime succeed, and the instant is moved to the
    // device's zone. Text without an offset falls through to LocalDateTime and keeps its clock
    // time. Text that neither parser accepts is returned as it came.
    val dateTime = runCatching { OffsetDateTime.parse(value).atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime() }.getOrNull()
        ?: runCatching { LocalDateTime.parse(value) }.getOrNull()
        ?: return value
    // ofPattern uses the device's default locale, so the month abbreviation follows the device
    // language.
    return dateTime.format(DateTimeFormatter.ofPattern(if (withTime) "dd MMM yyyy · HH:mm" else "dd MMM yyyy"))
}

/**
 * Only "true" in any letter case gives "Yes". Null, blank, "1" or "false" all give "No", because a
 * null receiver never equals the non-null "true".
 */
private fun formatYesNo(value: String?): String =
    if (value.equals("true", ignoreCase = true)) "Yes" else "No"

/**
 * The filter description becomes the document's subtitle. When no summary is passed, the document
 * gets an empty summary, as in the Settings and unknown-module layouts.
 */
private fun buildDocument(
    shopName: String,
    shopDetails: String,
    filterDescription: String,
    title: String,
    columns: List<BusinessReportColumn>,
    rows: List<List<String>>,
    summary: List<Pair<String, String>> = emptyList(),
): BusinessReportDocument = BusinessReportDocument(
    shopName = shopName,
    shopDetails = shopDetails,
    title = title,
    subtitle = filterDescription,
    columns = columns,
    rows = rows,
    summary = summary,
)

/**
 * Builds the document for one module from its already filtered records. lookups is read only under
 * the "settings" key, and report matters only for the "Reports" module. The default
 * filterDescription becomes the subtitle when the caller gives none.
 */
fun businessReportFor(
    module: String,
    records: List<JsonObject>,
    lookups: Map<String, List<JsonObject>>,
    report: String,
    filterDescription: String = "All records",
): BusinessReportDocument {
    // Settings come from the first object under lookups["settings"]. Failing that, on the Settings
    // screen they come from the first record itself. Otherwise an empty object is used, so every
    // setting reads as whatever text gives for a missing key and the defaults below apply.
    val settings = lookups["settings"].orEmpty().firstOrNull()
        ?: records.firstOrNull().takeIf { module == "Settings" }
        ?: JsonObject()
    // A blank symbol falls back to "$" and a blank shop name to "Restaurant". The Settings layout
    // still lists the raw stored values, blank ones included.
    val currency = settings.text("currencySymbol").ifBlank { "$" }
    val shopName = settings.text("shopName").ifBlank { "Restaurant" }
    // Blank parts are dropped before joining, so an address with no phone shows only the address,
    // and both blank give an empty string.
    val shopDetails = listOf(settings.text("shopAddress"), settings.text("shopPhone"))
        .filter(String::isNotBlank)
        .joinToString("  ·  ")

    // Each branch fixes a title, the column headers with their numbers, and the summary. In
    // Orders, the Items cell adds the integer quantities of orderItems, so a missing array gives 0
    // and a quantity like "2.5" adds 0. In Tables, a blank activeOrderCount shows "0", and the
    // Available count matches status "Available" exactly. In Reservations, a blank table shows
    // "—". In Settings, language "my-MM" shows Myanmar and anything else English, and a blank tax
    // rate shows "0%". An unrecognised module gets its own name as title, two columns and no rows.
    return when (module) {
        "Orders" -> buildDocument(
            shopName, shopDetails, filterDescription, "Orders Register",
            listOf(
                BusinessReportColumn("Order #", 0.7f),
                BusinessReportColumn("Table", 0.7f),
                BusinessReportColumn("Waiter", 1.2f),
                BusinessReportColumn("Status", 1.0f),
                BusinessReportColumn("Items", 0.6f, true),
                BusinessReportColumn("Total", 1.0f, true),
                BusinessReportColumn("Created", 1.4f),
            ),
            records.map { order ->
                listOf(
                    order.text("id"),
                    order.text("tableNumber"),
                    order.text("waiterName"),
                    label(order.text("status")),
                    (order.getAsJsonArray("orderItems")?.sumOf { it.asJsonObject.text("quantity").toIntOrNull() ?: 0 } ?: 0).toString(),
                    formatMoney(currency, order.text("totalAmount")),
                    displayDate(order.text("createdAt")),
                )
            },
            listOf(
                "Orders" to records.size.toString(),
                "Total value" to formatMoney(currency, records.sumOf { number(it, "totalAmount") }.toPlainString()),
            ),
        )

        "Menu" -> buildDocument(
            shopName, shopDetails, filterDescription, "Menu Item List",
            listOf(
                BusinessReportColumn("Item", 1.3f),
                BusinessReportColumn("Category", 1.0f),
                BusinessReportColumn("Description", 2.2f),
                BusinessReportColumn("Price", 0.8f, true),
                BusinessReportColumn("Available", 0.7f),
            ),
            records.map { item ->
                listOf(
                    item.text("name"),
                    item.text("categoryName"),
                    item.text("description"),
                    formatMoney(currency, item.text("price")),
                    formatYesNo(item.text("isAvailable")),
                )
            },
            listOf(
                "Items" to records.size.toString(),
                "Available" to records.count { it.text("isAvailable") == "true" }.toString(),
            ),
        )

        "Tables" -> buildDocument(
            shopName, shopDetails, filterDescription, "Floor & Table Register",
            listOf(
                BusinessReportColumn("Table", 0.8f),
                BusinessReportColumn("Floor", 1.2f),
                BusinessReportColumn("Seats", 0.7f, true),
                BusinessReportColumn("Status", 1.0f),
                BusinessReportColumn("Active orders", 0.9f, true),
            ),
            records.map { table ->
                listOf(
                    table.text("tableNumber"),
                    table.text("floorName"),
                    table.text("capacity"),
                    label(table.text("status")),
                    table.text("activeOrderCount").ifBlank { "0" },
                )
            },
            listOf(
                "Tables" to records.size.toString(),
                "Seats" to records.sumOf { it.text("capacity").toIntOrNull() ?: 0 }.toString(),
                "Available" to records.count { it.text("status") == "Available" }.toString(),
            ),
        )

        "Reservations" -> buildDocument(
            shopName, shopDetails, filterDescription, "Reservation Register",
            listOf(
                BusinessReportColumn("Date & time", 1.4f),
                BusinessReportColumn("Customer", 1.2f),
                BusinessReportColumn("Phone", 1.0f),
                BusinessReportColumn("Guests", 0.6f, true),
                BusinessReportColumn("Table", 0.6f),
                BusinessReportColumn("Status", 0.9f),
            ),
            records.map { reservation ->
                listOf(
                    displayDate(reservation.text("reservationDate")),
                    reservation.text("customerName"),
                    reservation.text("customerPhone"),
                    reservation.text("numberOfPeople"),
                    reservation.text("tableNumber").ifBlank { "—" },
                    label(reservation.text("status")),
                )
            },
            listOf(
                "Reservations" to records.size.toString(),
                "Guests" to records.sumOf { it.text("numberOfPeople").toIntOrNull() ?: 0 }.toString(),
            ),
        )

        "Staff" -> buildDocument(
            shopName, shopDetails, filterDescription, "Staff Directory",
            listOf(
                BusinessReportColumn("Name", 1.3f),
                BusinessReportColumn("Role", 0.8f),
                BusinessReportColumn("Phone", 1.0f),
                BusinessReportColumn("Email", 1.5f),
                BusinessReportColumn("Status", 0.8f),
            ),
            records.map { member ->
                listOf(
                    member.text("fullName"),
                    label(member.text("role")),
                    member.text("phone"),
                    member.text("email"),
                    if (member.text("isActive") == "true") "Active" else "Inactive",
                )
            },
            listOf(
                "Team members" to records.size.toString(),
                "Active" to records.count { it.text("isActive") == "true" }.toString(),
            ),
        )

        "Expenses" -> buildDocument(
            shopName, shopDetails, filterDescription, "Expense Register",
            listOf(
                BusinessReportColumn("Date", 0.9f),
                BusinessReportColumn("Description", 1.6f),
                BusinessReportColumn("Category", 1.0f),
                BusinessReportColumn("Amount", 1.0f, true),
                BusinessReportColumn("Notes", 1.8f),
            ),
            records.map { expense ->
                listOf(
                    displayDate(expense.text("expenseDate"), false),
                    expense.text("description"),
                    expense.text("category"),
                    formatMoney(currency, expense.text("amount")),
                    expense.text("notes"),
                )
            },
            listOf(
                "Entries" to records.size.toString(),
                "Total spending" to formatMoney(currency, records.sumOf { number(it, "amount") }.toPlainString()),
            ),
        )

        "Inventory" -> buildDocument(
            shopName, shopDetails, filterDescription, "Inventory Valuation",
            listOf(
                BusinessReportColumn("Item", 1.4f),
                BusinessReportColumn("Quantity", 0.8f, true),
                BusinessReportColumn("Unit", 0.7f),
                BusinessReportColumn("Reorder at", 0.8f, true),
                BusinessReportColumn("Cost / unit", 1.0f, true),
                BusinessReportColumn("Stock value", 1.0f, true),
                BusinessReportColumn("Status", 0.9f),
            ),
            records.map { item ->
                val qty = number(item, "quantity")
                // Both numbers go through number, so a missing or non-numeric quantity or minimum
                // is treated as zero.
                val minimum = number(item, "minimumQuantity")
                // The cases are checked in order. Out of stock wins for any zero or negative
                // quantity, even one at or below the minimum.
                val status = when {
                    // A quantity of 0 or -1 gives "Out of stock" whatever the minimum is.
                    qty.signum() <= 0 -> "Out of stock"
                    // The comparison includes equality: quantity 3 with minimum 5 or with minimum
                    // 3 gives "Low stock", while quantity 6 with minimum 5 gives "In stock".
                    qty <= minimum -> "Low stock"
                    else -> "In stock"
                }
                // Quantity and reorder level are shown with trailing zeros stripped. Stock value
                // is quantity times costPrice, so 2.5 × 4.00 = 10.000 prints as "$ 10.00". The
                // summary's "Low stock" count uses only quantity <= minimum, so it also counts
                // items this row marks "Out of stock" whenever their minimum is zero or more.
                listOf(
                    item.text("name"),
                    quantity(item.text("quantity")),
                    item.text("unit"),
                    quantity(item.text("minimumQuantity")),
                    formatMoney(currency, item.text("costPrice")),
                    formatMoney(currency, qty.multiply(number(item, "costPrice")).toPlainString()),
                    status,
                )
            },
            listOf(
                "Stock items" to records.size.toString(),
                "Inventory value" to formatMoney(
                    currency,
                    records.sumOf { number(it, "quantity").multiply(number(it, "costPrice")) }.toPlainString(),
                ),
                "Low stock" to records.count { number(it, "quantity") <= number(it, "minimumQuantity") }.toString(),
            ),
        )

        "Dashboard" -> {
            // The dashboard is a single record. With no records, the empty object yields no rows
            // and the summary shows "Metrics" as 0.
            val dashboard = records.firstOrNull() ?: JsonObject()
            // A key's position in this list is its sort rank, and unlisted keys rank Int.MAX_VALUE
            // and are then ordered by name. So keys zeta, todayOrders, alpha and todaySales come
            // out as todaySales, todayOrders, alpha, zeta. Only primitive values are kept, so
            // nested objects, arrays and JSON nulls are dropped along with id and shopId, and each
            // value is shown as its raw string without money formatting.
            val order = listOf(
                "todaySales", "todayOrders", "activeOrders",
                "availableTables", "occupiedTables", "totalSales", "totalOrders",
            )
            // Known metrics first in their listed order, the rest alphabetically after them.
            val rows = dashboard.entrySet()
                .filter { it.value.isJsonPrimitive && it.key !in setOf("id", "shopId") }
                .sortedWith(compareBy({ order.indexOf(it.key).let { index -> if (index < 0) Int.MAX_VALUE else index } }, { it.key }))
                .map { listOf(label(it.key), it.value.asString) }
            // The summary counts the metric rows kept after filtering, not the keys in the record.
            buildDocument(
                shopName, shopDetails, filterDescription, "Dashboard Overview",
                listOf(
                    BusinessReportColumn("Business metric", 2.0f),
                    BusinessReportColumn("Value", 1.0f, true),
                ),
                rows,
                listOf("Metrics" to rows.size.toString()),
            )
        }

        "Settings" -> buildDocument(
            shopName, shopDetails, filterDescription, "Restaurant Settings",
            listOf(
                BusinessReportColumn("Setting", 1.2f),
                BusinessReportColumn("Current value", 2.8f),
            ),
            listOf(
                listOf("Shop name", settings.text("shopName")),
                listOf("Address", settings.text("shopAddress")),
                listOf("Phone", settings.text("shopPhone")),
                listOf("Currency", settings.text("currencySymbol")),
                listOf("Language", if (settings.text("language") == "my-MM") "Myanmar" else "English"),
                listOf("Tax rate", "${settings.text("taxRate").ifBlank { "0" }}%"),
            ),
        )

        "Reports" -> reportDocument(report, records, shopName, shopDetails, currency, filterDescription)

        else -> buildDocument(
            shopName, shopDetails, filterDescription, module,
            listOf(BusinessReportColumn("Record"), BusinessReportColumn("Value")),
            emptyList(),
        )
    }
}

/**
 * Only the "Reports" branch calls this, with the currency and shop header already resolved from
 * settings. The report key picks the layout, and any unrecognised or empty key falls through to
 * the top-selling layout.
 */
private fun reportDocument(
    report: String,
    records: List<JsonObject>,
    shopName: String,
    shopDetails: String,
    currency: String,
    filterDescription: String,
): BusinessReportDocument {
    // The local helper captures currency, so every money cell in these layouts uses the same
    // symbol.
    fun money(value: String) = formatMoney(currency, value)
    // The rank columns are the list position plus one, so ranks follow the order the records
    // arrive in, and nothing here sorts them. Daily menu totals and the fallback differ only in
    // title and the "Portions" versus "Quantity" header. Waiter KPIs show orders and tables served
    // as written, and their summary adds ordersServed as integers, counting non-integer text as 0.
    // The sales summary shows dates without time and totals orders, sales and net profit, but its
    // summary has no row count. For example, revenues "12.5" and "7.25" total "$ 19.75".
    return when (report) {
        "daily-menu-totals" -> buildDocument(
            shopName, shopDetails, filterDescription, "Daily Menu Sales",
            listOf(
                BusinessReportColumn("Rank", 0.5f),
                BusinessReportColumn("Menu item", 1.8f),
                BusinessReportColumn("Portions", 0.8f, true),
                BusinessReportColumn("Revenue", 1.0f, true),
                BusinessReportColumn("Profit", 1.0f, true),
            ),
            records.mapIndexed { index, item ->
                listOf(
                    (index + 1).toString(),
                    item.text("itemName"),
                    quantity(item.text("quantity")),
                    money(item.text("revenue")),
                    money(item.text("profit")),
                )
            },
            listOf(
                "Menu items" to records.size.toString(),
                "Portions" to quantity(records.sumOf { number(it, "quantity") }.toPlainString()),
                "Revenue" to money(records.sumOf { number(it, "revenue") }.toPlainString()),
            ),
        )

        "waiter-kpis" -> buildDocument(
            shopName, shopDetails, filterDescription, "Waiter Performance",
            listOf(
                BusinessReportColumn("Waiter", 1.5f),
                BusinessReportColumn("Orders served", 1.0f, true),
                BusinessReportColumn("Tables served", 1.0f, true),
                BusinessReportColumn("Revenue", 1.2f, true),
            ),
            records.map { waiter ->
                listOf(
                    waiter.text("waiterName"),
                    waiter.text("ordersServed"),
                    waiter.text("tablesServed"),
                    money(waiter.text("revenue")),
                )
            },
            listOf(
                "Waiters" to records.size.toString(),
                "Orders served" to records.sumOf { it.text("ordersServed").toIntOrNull() ?: 0 }.toString(),
                "Revenue" to money(records.sumOf { number(it, "revenue") }.toPlainString()),
            ),
        )

        "sales-summary" -> buildDocument(
            shopName, shopDetails, filterDescription, "Sales & Profit Summary",
            listOf(
                BusinessReportColumn("Date", 1.0f),
                BusinessReportColumn("Orders", 0.7f, true),
                BusinessReportColumn("Sales", 1.0f, true),
                BusinessReportColumn("Shop expenses", 1.0f, true),
                BusinessReportColumn("Ingredient cost", 1.0f, true),
                BusinessReportColumn("Net profit", 1.0f, true),
            ),
            records.map { row ->
                listOf(
                    displayDate(row.text("date"), false),
                    row.text("orderCount"),
                    money(row.text("totalAmount")),
                    money(row.text("expenses")),
                    money(row.text("inventoryCost")),
                    money(row.text("profit")),
                )
            },
            listOf(
                "Orders" to records.sumOf { it.text("orderCount").toIntOrNull() ?: 0 }.toString(),
                "Sales" to money(records.sumOf { number(it, "totalAmount") }.toPlainString()),
                "Net profit" to money(records.sumOf { number(it, "profit") }.toPlainString()),
            ),
        )

        // Any other report uses the top-selling layout.
        else -> buildDocument(
            shopName, shopDetails, filterDescription, "Top Selling Items",
            listOf(
                BusinessReportColumn("Rank", 0.5f),
                BusinessReportColumn("Menu item", 1.8f),
                BusinessReportColumn("Quantity", 0.8f, true),
                BusinessReportColumn("Revenue", 1.0f, true),
                BusinessReportColumn("Profit", 1.0f, true),
            ),
            records.mapIndexed { index, item ->
                listOf(
                    (index + 1).toString(),
                    item.text("itemName"),
                    quantity(item.text("quantity")),
                    money(item.text("revenue")),
                    money(item.text("profit")),
                )
            },
            listOf(
                "Menu items" to records.size.toString(),
                "Portions" to quantity(records.sumOf { number(it, "quantity") }.toPlainString()),
                "Revenue" to money(records.sumOf { number(it, "revenue") }.toPlainString()),
            ),
        )
    }
}
