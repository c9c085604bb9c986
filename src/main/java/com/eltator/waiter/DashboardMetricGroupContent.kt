/*
 * Renders a group of metrics as a grid of equal-width cards, one per key, in the order of keys.
 * The column count comes from the width that the enclosing BoxWithConstraints reports. Keys are
 * cut into rows of that size, and each card reads its value from data by key. All cards share one
 * icon tint.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * As an extension on BoxWithConstraintsScope it can read maxWidth, so it can only be called inside
 * a BoxWithConstraints.
 */
@Composable
internal fun BoxWithConstraintsScope.DashboardMetricGroupContent(
    keys: List<String>,
    data: Map<String, String>,
    iconTint: Color
) {
    // Three cards per row on wide layouts, two otherwise
    val columns = if (maxWidth >= 540.dp) 3 else 2
    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        // For example, seven keys at 600 dp give columns 3 and rows of 3, 3 and 1 keys.
        for (rowKeys in keys.chunked(columns)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                for (key in rowKeys) {
                    // A key missing from data still gets a card, which shows an empty value.
                    val value = data[key].orEmpty()
                    // Equal weights split the row's width evenly among the columns.
                    PremiumMetricCard(key, value, iconTint, Modifier.weight(1f))
                }
                // Fill the last row so its cards keep the same width as the others
                var remaining = columns - rowKeys.size

                // In the seven-key example the last row adds two spacers; full rows add none.
                while (remaining > 0) {
                    Spacer(Modifier.weight(1f))
                    --remaining
                }
            }
        }
    }
}

/** One metric: an icon in the group's tint, the key's label and its value. */
@Composable
private fun PremiumMetricCard(key: String, value: String, iconTint: Color, modifier: Modifier) {
    Card(modifier, shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFFF4F7FB))) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Icon(Icons.Filled.Insights, contentDescription = null, tint = iconTint, modifier = Modifier.size(20.dp))
            // Long labels are cut to two lines with an ellipsis; the value below has no line
            // limit.
            Text(label(key), color = GfoodMuted, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(value, color = GfoodText, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        }
    }
}
