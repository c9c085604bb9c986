package com.eltator.waiter

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable

/**
 * Two outlined export buttons, CSV first and then PDF, placed in a flow row so they wrap when
 * space runs short. Both share exportEnabled, so they are always enabled or disabled together.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun FlowRowScope.DashboardViewExportButtons(onCsv: () -> Unit, exportEnabled: Boolean, onPdf: () -> Unit) {
    // Both buttons are skipped only when the caller marks nothing changed and the composer
    // allows skipping.
    // While exportEnabled is false, a click does not invoke onCsv or onPdf. The button
    // labels are English keys of LocalizedText's map, which the package's Text translates.
    OutlinedButton(onClick = onCsv, enabled = exportEnabled) { Text("Export CSV") }
    OutlinedButton(onClick = onPdf, enabled = exportEnabled) { Text("Print / PDF") }
}
