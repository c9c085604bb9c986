/*
 * Shows a button that, when clicked, launches createAndChooseCounter with the shared editor state
 * holders and the create callback.
 */
package com.eltator.waiter

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun RecordEditorCreateButton(
    scope: CoroutineScope,
    working: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    onCreateCounter: suspend (String) -> JsonObject,
    newCounterName: MutableState<String>,
    addedReferences: SnapshotStateMap<String, JsonObject>,
    values: SnapshotStateMap<String, String>,
    showCounterForm: MutableState<Boolean>,
) {
    // Disabled while working or when the name is blank; for example, "  " counts as blank.
    val enabled = !working.value && newCounterName.value.isNotBlank()
    // Keyed on every captured argument, so a new state holder or callback yields a fresh lambda.
    val createCounter: () -> Unit = remember(scope, working, errorMessage, onCreateCounter, newCounterName, addedReferences, values, showCounterForm) {
        {
            // The suspend work runs in the supplied scope, not inside the click handler itself.
            scope.launch { createAndChooseCounter(onCreateCounter, addedReferences, values, working, errorMessage, newCounterName, showCounterForm) }
        }
    }
    Button(onClick = createCounter, enabled = enabled) { RecordEditorCreateLabel(working) }
}
