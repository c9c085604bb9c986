package com.eltator.waiter

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject

/**
 * A label showing the record's todaySoldMenuTotal followed by "items sold". The text is rebuilt
 * from record on every pass that is not skipped.
 */
@Composable
internal fun DashboardViewTodaySoldLabel(record: JsonObject) {
    // The label is skipped only when the caller marks nothing changed and the composer allows
    // skipping.
    // The text gets 12 dp of horizontal padding and 7 dp of vertical padding and uses the
    // theme's labelMedium style.
    Text(
        record.text("todaySoldMenuTotal") + " items sold",
        Modifier.padding(12.dp, 7.dp),
        Color(0xFF9A5700),
        style = MaterialTheme.typography.labelMedium
    )
}
