package com.eltator.waiter

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws one table as a tappable card, bordered and tinted in its status color.
@Composable
fun TableCard(table: Table, onClick: (Table) -> Unit) {
    // Status strings match exactly and case-sensitively; any other value, including an unknown
    // status, falls through to the green default.
    val color = when (table.status) {
        "Reserved" -> Color(0xFF2196F3)
        "OutOfService" -> Color(0xFFF44336)
        "Occupied" -> Color(0xFFFF9800)
        else -> Color(0xFF4CAF50)
    }
    // Padding comes before clickable, so the outer 7dp margin is not tappable. The whole table is
    // passed back so one handler can serve every card.
    Card(
        modifier = Modifier
            .padding(7.dp)
            .fillMaxWidth()
            .clickable { onClick(table) },
        border = BorderStroke(2.dp, color)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The icon is decorative; the text lines below carry the information.
            Icon(Icons.Default.Restaurant, contentDescription = null, tint = color, modifier = Modifier.size(32.dp))
            Text("Table ${table.tableNumber}", fontWeight = FontWeight.Bold)
            Text("${table.capacity} seats", style = MaterialTheme.typography.bodySmall)
            Text(table.status, color = color, fontWeight = FontWeight.SemiBold)
        }
    }
}
