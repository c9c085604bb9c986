package com.eltator.waiter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

private val Orange = Color(0xFFF79A37)

@Composable
fun MenuItemCard(item: MenuItem, quantity: Int, onAdd: () -> Unit) {
    // A tap anywhere on the card calls onAdd; there is no separate add button.
    Card(
        modifier = Modifier
            .padding(6.dp)
            .fillMaxWidth()
            .clickable(onClick = onAdd),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Box(contentAlignment = Alignment.TopStart) {
            if (item.imageUrl.isNotBlank()) {
                CachedRestaurantImage(
                    item.imageUrl,
                    item.name,
                    Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp)),
                    ContentScale.Crop
                )
            } else {
                // The placeholder keeps the same 112dp height as the image, so cards with and
                // without a picture line up.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(112.dp)
                        .background(Color(0xFFFFE0B2)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Default.Restaurant,
                        null,
                        modifier = Modifier.size(42.dp),
                        tint = Orange
                    )
                }
            }
            // Zero or negative quantities show no badge at all.
            if (quantity > 0) {
                // Declared after the image inside the same Box, so the badge draws on top of it,
                // pinned to the top-right corner.
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(7.dp),
                    shape = RoundedCornerShape(50),
                    color = Orange
                ) {
                    Text(
                        quantity.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                    )
                }
            }
        }

        Column(Modifier.padding(10.dp)) {
            Text(
                item.name,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // A blank category drops the row entirely, so card heights can differ.
            if (item.categoryName.isNotBlank()) {
                Text(item.categoryName, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
            }
            // Kotlin's format uses the device's default locale, so 12.5 shows as "12.50" or
            // "12,50" depending on the locale; no currency sign is added.
            Text("%.2f".format(item.price), color = Orange, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 4.dp))
        }
    }
}
