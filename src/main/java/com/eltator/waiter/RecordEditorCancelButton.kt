/*
 * Shows a Cancel button that hides the counter form, disabled while work is in progress.
 */
package com.eltator.waiter

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun RecordEditorCancelButton(showCounterForm: MutableState<Boolean>, working: MutableState<Boolean>) {
    val enabled = !working.value
    // Keyed on the state holder, so the same click lambda survives recompositions.
    val dismiss = remember(showCounterForm) { { showCounterForm.value = false } }
    TextButton(onClick = dismiss, enabled = enabled) { Text("Cancel") }
}
