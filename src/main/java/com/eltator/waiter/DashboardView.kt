/*
 * Turns the dashboard answer into records and draws them, and also holds the separate reports
 * view. dashboardRecords splits the JSON into records, and DashboardView lays out one record. It
 * builds a map of formatted primitive values for the metric groups and pulls the sold items,
 * counter totals and recent orders out as row lists. It builds the sold-menu report only when a
 * CSV or PDF export is asked for. ReportControls and ReportResults share state with the screen:
 * the controls only write the chosen report and day range, and the results read whatever records
 * the screen has loaded into recordsState.
 */
package com.eltator.waiter

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.time.LocalDate

/**
 * The `orders/dashboard?date=&utcOffsetMinutes=` answer is one JSON object, the dashboard of the
 * asked business date, and it becomes one record (an array answer gives one record per object).
 * Its keys, as DashboardView and the files it calls read them:
 * - `date`: the business date the figures are for, "YYYY-MM-DD";
 * - counts: `totalOrdersToday`, `totalActiveOrders`, `pendingOrders`, `inProgressOrders`,
 *   `completedOrdersToday`, `totalTables`, `availableTables`, `occupiedTables`, and
 *   `todaySoldMenuTotal` (portions sold on the date);
 * - money, as numbers: `dailyRevenue`, `dailyExpenses`, `dailyInventoryCost`, `dailyProfit`;
 * - `todaySoldMenuItems`: `[{menuItemName, quantity}]`;
 * - `todayCounterTotals`: `[{counterName, counterType: {color: "#RRGGBB"}, total, usageType, sipsCount}]`;
 * - `soldMenuReport`: `{date, columns: [7 titles], rows: [[7 cells]]}`, the sold-menu export; the
 *   first three columns are text (e.g. "#", "Menu item", "Category") and the rest numbers
 *   (e.g. "Qty", "Price", "FOC", "Amount");
 * - `recentOrders`: orders as the orders list gives them (id, tableNumber, waiterName, status,
 *   totalAmount, createdAt, `orderItems: [{menuItemName, quantity, subtotal}]`, ...);
 * - `settings`: `{shopName, shopAddress, currencySymbol}`, the shop's settings for the export header.
 */
internal fun dashboardRecords(json: JsonElement): List<JsonObject> = json.rows()

/** The metric groups: title, keys in card order, icon tint. */
private val dashboardMetricGroups = listOf(
    Triple("Overview", listOf("totalOrdersToday", "totalActiveOrders", "pendingOrders", "inProgressOrders", "completedOrdersToday"), Color(0xFF1F6FB2)),
    Triple("Financials", listOf("dailyRevenue", "dailyExpenses", "dailyInventoryCost", "dailyProfit"), Color(0xFF2E7D32)),
    Triple("Table Status", listOf("totalTables", "availableTables", "occupiedTables"), Color(0xFFF78E32)),
)

/**
 * Shows one dashboard record: the metric groups, the sold-menu card with its CSV and PDF exports,
 * and each recent order in its expanded view.
 */
@Composable
internal fun DashboardView(
    item: JsonObject,
    date: LocalDate,
    context: Context,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportTextState: MutableState<String>,
) {
    // Only primitive entries are kept, so arrays and objects such as recentOrders never reach the
    // metric map, and JSON nulls are dropped too because they are not primitives. Each kept value
    // is read with asString and passed through formatDashboardValue. A key the record lacks is
    // simply absent from data.
    val data = item.entrySet().filter { it.value.isJsonPrimitive }.associate { it.key to formatDashboardValue(it.value.asString) }
    // A missing key gives null before rows() is called, and orEmpty turns that into an empty list,
    // so an absent section draws nothing.
    val soldItems = item.get("todaySoldMenuItems")?.rows().orEmpty()
    val counterTotals = item.get("todayCounterTotals")?.rows().orEmpty()
    val recentOrders = item.get("recentOrders")?.rows().orEmpty()
    // Both exports build the sold-menu report; a record without one shows soldMenuReport's message.
    fun exportSoldMenu(export: (BusinessReportDocument) -> Unit) {
        // runCatching covers both building the report and running the export lambda, so a failure
        // in the launcher or the print call also ends in the long toast. A null message falls back
        // to "Request failed.".
        runCatching { export(soldMenuReport(item, item.jsonObjectOrNull("settings"))) }
            .onFailure { Toast.makeText(context, it.message ?: "Request failed.", Toast.LENGTH_LONG).show() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Daily summary", style = MaterialTheme.typography.titleLarge, color = GfoodText, fontWeight = FontWeight.Bold)
        // A server that ignores the date answers with another day's figures.
        if (date != LocalDate.now() && item.text("date") != date.toString()) {
            // The check is skipped when the asked date is today. So on the current day a record
            // with a different date shows no hint, while asking for an earlier day and getting a
            // record dated otherwise does.
            Text("Update the API to view daily dashboard history.", color = GfoodMuted, style = MaterialTheme.typography.bodyMedium)
        }
        // Groups are drawn in list order with their titles. Within a group, the keys keep the
        // order given in dashboardMetricGroups.
        dashboardMetricGroups.forEach { (title, keys, tint) ->
            Text(title, style = MaterialTheme.typography.titleMedium, color = GfoodText, fontWeight = FontWeight.Bold)
            // DashboardMetricGroupContent is called inside BoxWithConstraints, whose scope exposes
            // the full-width constraints.
            BoxWithConstraints(Modifier.fillMaxWidth()) { DashboardMetricGroupContent(keys, data, tint) }
        }
        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
            // The exports are enabled only when todaySoldMenuItems has rows, even though they
            // build from soldMenuReport and not from soldItems.
            DashboardCardContent(
                date, item, soldItems, counterTotals,
                exportEnabled = soldItems.isNotEmpty(),
                // The CSV text waits in exportTextState until the launcher's chosen file is written.
                onCsv = { exportSoldMenu { exportTextState.value = soldMenuCsv(it); exportLauncher.launch("sold-menu-$date.csv") } },
                onPdf = { exportSoldMenu { printBusinessReport(context, it) } },
            )
        }
        // The heading and the cards are skipped entirely when there are no recent orders.
        if (recentOrders.isNotEmpty()) {
            Text("Recent Orders", style = MaterialTheme.typography.titleMedium, color = GfoodText, fontWeight = FontWeight.Bold)
            recentOrders.forEach { order ->
                Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                    // The with block makes the new DashboardComplexItemExpandedContent the
                    // receiver, so invoke() is called on that order's object inside the card.
                    with(DashboardComplexItemExpandedContent(order)) { invoke() }
                }
            }
        }
    }
}

/**
 * The report choice and, for the reports that take one, the day range. Choosing only sets the
 * states; the screen loads the report when they change.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ReportControls(reportState: MutableState<String>, busyState: MutableState<Boolean>, daysState: MutableState<String>) {
    // Every chip is disabled while busyState is true, so neither the report nor the range can
    // change then.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // reportChoices maps each title to its report key. A chip shows as selected when its
            // key equals reportState.
            reportChoices.forEach { (title, report) ->
                FilterChip(selected = reportState.value == report, onClick = { reportState.value = report }, label = { Text(title) }, enabled = !busyState.value)
            }
        }
        // Only these two reports take a day range.
        if (reportState.value in listOf("sales-summary", "waiter-kpis")) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Day values are kept as strings, so daysState must hold exactly "7", "14", "30"
                // or "90" for a chip to show as selected.
                listOf("7", "14", "30", "90").forEach { days ->
                    FilterChip(selected = daysState.value == days, onClick = { daysState.value = days }, label = { Text("$days days") }, enabled = !busyState.value)
                }
            }
        } else {
            // Every report without a range gets a fixed caption. Any key other than
            // daily-menu-totals gets the best-sellers caption.
            Text(if (reportState.value == "daily-menu-totals") "Today · completed orders" else "All-time best sellers", color = GfoodMuted, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** The chosen report's name with its record count and totals; the records themselves follow as cards. */
@Composable
internal fun ReportResults(reportState: MutableState<String>, recordsState: MutableState<List<JsonObject>>) {
    val records = recordsState.value
    // total adds number(it, key) over all records and prints the result in plain notation. For
    // example, 1200.5 and 300 give "1500.5". The toPlainString call means number yields a
    // BigDecimal, so the sum is exact decimal arithmetic.
    fun total(key: String) = records.sumOf { number(it, key) }.toPlainString()
    // The record count always comes first. Every report other than the two named ones falls to the
    // last branch, which reads quantity and revenue.
    val figures = listOf("Records" to records.size.toString()) + when (reportState.value) {
        "sales-summary" -> listOf("Revenue" to amount(total("totalAmount")), "Net profit" to amount(total("profit")))
        "waiter-kpis" -> listOf("Revenue" to amount(total("revenue")))
        else -> listOf("Total portions" to quantity(total("quantity")), "Revenue" to amount(total("revenue")))
    }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F7FB))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The title is found by reverse lookup on reportChoices, so an unknown report key
            // shows an empty title.
            Text(reportChoices.entries.firstOrNull { it.value == reportState.value }?.key.orEmpty(), style = MaterialTheme.typography.titleMedium, color = GfoodText, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Each figure gets equal width through weight(1f). With three figures, each takes
                // a third of the row.
                figures.forEach { (title, value) ->
                    Column(Modifier.weight(1f)) {
                        Text(title, color = GfoodMuted, style = MaterialTheme.typography.labelMedium)
                        Text(value, color = GfoodText, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}
