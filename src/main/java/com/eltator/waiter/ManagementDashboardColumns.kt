package com.eltator.waiter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.google.gson.JsonObject

/**
 * Shows today's totals per counter as a grid of equal-width cards that scales with the screen
 * width.
 */
@Composable
internal fun BoxWithConstraintsScope.TodayCounterTotalsSection(
    todayCounterTotals: List<JsonObject>
) {
    // Column count depends on the available width. For example, 600dp gives 2 columns, 800dp gives
    // 3 and 400dp gives 1.
    val summaryColumns = when {
        maxWidth >= 780.dp -> 3
        maxWidth < 460.dp -> 1
        else -> 2
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Each chunk becomes one row. With 5 counters in 3 columns there are rows of 3 and 2, and
        // an empty list draws no rows at all.
        todayCounterTotals.chunked(summaryColumns).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { counter ->
                    Card(
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F7FB))
                    ) {
                        val counterColor = try {
                            // A missing counterType or color falls back to grey. A string that
                            // parseColor rejects throws, and the catch then draws the dot
                            // transparent rather than failing the whole card.
                            Color(android.graphics.Color.parseColor(counter.jsonObjectOrNull("counterType")?.stringValue("color") ?: "#8c8c8c"))
                        } catch (_: Exception) {
                            Color.Transparent
                        }
                        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // A blank counter name falls back to a fixed label so the card is
                            // never empty.
                            Text(counter.stringValue("counterName").ifBlank { "Круг" }, fontWeight = FontWeight.W700, color = GfoodText, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(counterColor))
                            Text(formatMoney(counter.doubleValue("total")), fontWeight = FontWeight.W700, color = GfoodText, fontSize = 14.sp)
                            Text(counter.stringValue("usageType").takeIf { it.isNotBlank() } ?: "Напій", color = GfoodMuted, fontSize = 11.sp, fontWeight = FontWeight.W700)
                            Text("${counter.longValue("sipsCount")} видачa", color = GfoodMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                }
                // Fill the last, shorter row so cards keep the same width
                repeat(summaryColumns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** The dashboard's dark text and muted grey, the same as the sold-menu card's title and empty-state text. */
internal val GfoodText = Color(0xFF172B4D)
internal val GfoodMuted = Color(0xFF66758C)

/** The value under key as text, as `text` reads it: blank when missing, null or not a primitive. */
internal fun JsonObject.stringValue(key: String): String = text(key)

/** The value under key as a number, or 0 when it is missing or not numeric. */
internal fun JsonObject.doubleValue(key: String): Double = text(key).toDoubleOrNull() ?: 0.0

/** The value under key as a whole number (a fraction is dropped), or 0 when it is missing or not numeric. */
internal fun JsonObject.longValue(key: String): Long = text(key).toBigDecimalOrNull()?.toLong() ?: 0L

/** The nested object under key, or null when it is missing or not an object. */
internal fun JsonObject.jsonObjectOrNull(key: String): JsonObject? =
    get(key)?.takeIf { it.isJsonObject }?.asJsonObject
