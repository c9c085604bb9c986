/*
 * Renders the expanded view of one dashboard record, held as a Gson JsonObject. It shows a header
 * with the title and price, an optional colored status chip, the record's remaining scalar fields
 * in a two-column grid, and each non-empty array as a boxed list. The class takes the record's
 * entries, drops a fixed set of keys and all JSON nulls, and splits the rest into primitives and
 * arrays. Arrays go to DashboardValueContent and the status goes to DashboardStatusContent. Every
 * shown value passes through formatDashboardValue.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class DashboardComplexItemExpandedContent(
    private val record: JsonObject
) {
    /**
     * A member extension on ColumnScope, so the instance can only be invoked where a ColumnScope
     * receiver is in scope, such as inside a Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        val itemTitle = record.title().ifBlank { "Details" }
        val status = record.text("status")
        // totalAmount wins, and amount is read only when totalAmount's text is blank. For example,
        // totalAmount "" and amount "9.5" give "9.5", which then passes through
        // formatDashboardValue in the header.
        val price = record.text("totalAmount").ifBlank { record.text("amount") }

        // Fields to exclude from top-level grid
        val excludedFields = setOf(
            "id", "name", "fullName", "customerName", "menuItemName", 
            "tableNumber", "waiterName", "status", "totalAmount", "amount"
        )
        // The excluded keys are either shown in the header and chip or kept out of the grid. An
        // entry whose value is a JSON object passes this filter but matches neither list below, so
        // it is not drawn anywhere.
        val otherFields = record.entrySet().filter { it.key !in excludedFields && !it.value.isJsonNull }
        val primitiveFields = otherFields.filter { it.value.isJsonPrimitive }
        // The isJsonArray test runs first, so asJsonArray is only reached for arrays. Empty arrays
        // are dropped here, so an empty list draws no label or box.
        val nestedFields = otherFields.filter { it.value.isJsonArray && it.value.asJsonArray.size() > 0 }

        Column(modifier = Modifier.padding(16.dp)) {
            // Header
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    itemTitle,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
                // When both totalAmount and amount are blank, the header holds only the weighted
                // title, which fills the row.
                if (price.isNotBlank()) {
                    Text(
                        formatDashboardValue(price),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Black
                    )
                }
            }

            // Status Chip
            if (status.isNotBlank()) {
                Spacer(Modifier.height(8.dp))
                // The status is compared in lowercase, so "Completed" and "COMPLETED" both turn
                // green. Any other value falls back to the theme's secondary color.
                val color = when (status.lowercase()) {
                    "completed" -> Color(0xFF4CAF50)
                    "pending" -> Color(0xFFFF9800)
                    "cancelled" -> Color(0xFFF44336)
                    else -> MaterialTheme.colorScheme.secondary
                }
                // The chip background is the status color at 10% alpha, while
                // DashboardStatusContent draws the text in the full-strength color.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = color.copy(alpha = 0.1f)
                ) {
                    DashboardStatusContent(status, color)
                }
            }

            Spacer(Modifier.height(12.dp))
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            Spacer(Modifier.height(12.dp))

            // Primitive Rows in 2-column grid
            primitiveFields.chunked(2).forEach { rowFields ->
                Row(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Each Map.Entry is destructured into key and value. asString is called only
                    // on primitives, because primitiveFields contains nothing else.
                    rowFields.forEach { (key, value) ->
                        val formatted = formatDashboardValue(value.asString)
                        if (formatted.isNotBlank()) {
                            Column(modifier = Modifier.weight(1f)) {
                                Text(
                                    label(key),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    formatted,
                                    style = MaterialTheme.typography.bodyMedium,
                                    fontWeight = FontWeight.Medium
                                )
                            }
                        } else {
                            // A value that formats to blank still takes a weighted half, so its
                            // partner cell stays in its column.
                            Spacer(modifier = Modifier.weight(1f))
                        }
                    }
                    // If row has only 1 item, add empty spacer to keep alignment
                    if (rowFields.size == 1) {
                        // For example, five primitive fields chunk into rows of 2, 2 and 1. The
                        // last row gets this spacer so that its single cell keeps half the width
                        // instead of stretching across the row.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }

            // Non-empty array fields
            nestedFields.forEach { (key, value) ->
                Spacer(Modifier.height(16.dp))
                Text(
                    label(key),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp)
                )
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                ) {
                    // DashboardValueContent calls asJsonArray without checking, which holds here
                    // only because nestedFields keeps arrays alone.
                    DashboardValueContent(value)
                }
            }
        }
    }
}

/** The status chip's text, in the status color. */
@Composable
internal fun DashboardStatusContent(status: String, color: Color) {
    Text(
        status,
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        style = MaterialTheme.typography.labelMedium,
        color = color,
        fontWeight = FontWeight.SemiBold
    )
}

/**
 * One line per array entry. An object shows its title, its quantity (as "3×") and its amount
 * (totalAmount, then subtotal, then amount); any other entry shows its formatted value.
 */
@Composable
internal fun DashboardValueContent(value: JsonElement) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // One row or line is drawn per entry, in array order.
        value.asJsonArray.forEach { entry ->
            if (entry.isJsonObject) {
                val entryObject = entry.asJsonObject
                val quantity = entryObject.text("quantity")
                val price = entryObject.text("totalAmount").ifBlank { entryObject.text("subtotal") }.ifBlank { entryObject.text("amount") }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(entryObject.title(), modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                    if (quantity.isNotBlank()) Text("$quantity×", fontWeight = FontWeight.SemiBold)
                    if (price.isNotBlank()) Text(formatDashboardValue(price), fontWeight = FontWeight.Medium)
                }
            } else {
                // Entries that are neither objects nor primitives, such as nested arrays or JSON
                // null, are shown as their raw JSON text.
                Text(if (entry.isJsonPrimitive) formatDashboardValue(entry.asString) else entry.toString(), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * A decimal number gets two places ("12.5" gives "12.50"), an ISO date-time reads as
 * displayDate, and any other value, whole numbers included, stays as written.
 */
internal fun formatDashboardValue(value: String): String = when {
    '.' in value && value.toBigDecimalOrNull() != null -> amount(value)
    // The decimal branch is tested first. A date-time with fractional seconds contains '.' but
    // fails toBigDecimalOrNull, so it still falls through to here. The whole string must start
    // with four digits, dash, two digits, dash, two digits and 'T', and anything may follow the
    // 'T'.
    Regex("^\\d{4}-\\d{2}-\\d{2}T.*").matches(value) -> displayDate(value)
    else -> value
}
