/*
 * Renders one date's menu-sales card: a title row with a sold label built from the record, the
 * export buttons, then one of three bodies. Counter totals, when present, win over the per-item
 * list, and with neither an empty-state message shows. The title and empty text pick "today"
 * wording by comparing the date with LocalDate.now() on each composition. The export callbacks and
 * enabled flag go straight to the button composable.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate

// Content of the sold-menu card on the dashboard.
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun ColumnScope.DashboardCardContent(
    date: LocalDate,
    record: JsonObject,
    todaySoldMenuItems: List<JsonObject>,
    todayCounterTotals: List<JsonObject>,
    exportEnabled: Boolean,
    onCsv: () -> Unit,
    onPdf: () -> Unit
) {
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title takes all width the label does not use, so the pill sits at the right
            // edge. The today check runs only when this recomposes, so a card left open past
            // midnight keeps the today wording until then.
            Text(if (date == LocalDate.now()) "Today's sold menu" else "Sold menu", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, color = Color(0xFF172B4D), fontWeight = FontWeight.Bold)
            Surface(shape = RoundedCornerShape(24.dp), color = Color(0xFFFFF1DF)) {
                DashboardViewTodaySoldLabel(record)
            }
        }
        // FlowRow moves buttons onto a new line when the card is too narrow for all of them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DashboardViewExportButtons(onCsv = onCsv, exportEnabled = exportEnabled, onPdf = onPdf)
        }
        when {
            // Branch order matters: when both lists have entries, only the counter totals are
            // shown and the sold items are skipped.
            todayCounterTotals.isNotEmpty() -> {
                BoxWithConstraints(Modifier.fillMaxWidth()) {
                    TodayCounterTotalsSection(todayCounterTotals)
                }
            }
            // Reached only when the counter totals are empty, so this state means there is nothing
            // at all to list.
            todaySoldMenuItems.isEmpty() -> {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // The icon has no content description because the text below carries the
                    // message.
                    Icon(Icons.Filled.Restaurant, contentDescription = null, modifier = Modifier.size(30.dp), tint = Color(0xFFAAB6C5))
                    Text(
                        text = if (date == LocalDate.now()) "No completed menu sales today" else "No menu sales on this date",
                        color = Color(0xFF66758C),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }
            }
            else -> {
                // Each row puts the name in the remaining width and the quantity at the right, so
                // a quantity of 3 shows as "3×".
                todaySoldMenuItems.forEach { item ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        Text(item.text("menuItemName"), modifier = Modifier.weight(1f))
                        Text("${item.text("quantity")}×", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
    }
}
