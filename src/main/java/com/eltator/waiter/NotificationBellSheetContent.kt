/*
 * Renders the notification sheet for pending orders. It shows a header with the pending count and
 * refresh and close buttons, a shared progress bar and error line, an auto-approve switch, and a
 * scrolling list of orders. NotificationBellSheetContent keeps no state of its own. It receives
 * every MutableState from its caller and reads them while composing, so the sheet recomposes when
 * they change. It hands the same holders to refreshPending, setAutoApprove and NotificationItem,
 * and the loading and approving flags decide which controls are enabled.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Every field comes from the caller and is passed on unchanged to the actions this sheet triggers,
 * so a write made inside those actions shows up both here and in the caller. The print and
 * checkout holders are used only by the list rows.
 */
internal class NotificationBellSheetContent(
    private val settings: MutableState<JsonObject?>,
    private val scope: CoroutineScope,
    private val mutex: Mutex,
    private val vm: WaiterViewModel,
    private val ui: UiState,
    private val onApproved: () -> Unit,
    private val pending: MutableState<List<JsonObject>>,
    private val loading: MutableState<Boolean>,
    private val approving: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val open: MutableState<Boolean>,
    private val checkoutNotification: MutableState<JsonObject?>,
    private val checkoutOrder: MutableState<JsonObject?>,
    private val printKitchen: MutableState<Boolean>,
    private val printDocument: MutableState<RestaurantPrintDocument?>,
    private val checkoutPrint: MutableState<Boolean>
) {
    /**
     * Declared on ColumnScope, so it can only be called from inside a column-scoped container such
     * as a sheet's content lambda.
     */
    @Composable
    fun ColumnScope.Content() {
        // Stops at 90% of the available height and pads for the navigation bar, so the last card
        // stays above the system bar.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.90f)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Notifications", style = MaterialTheme.typography.titleLarge)
                    Text(
                        "${pending.value.size} awaiting approval",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Greyed out while either flag is true, so a refresh is not started from here on
                // top of a running load or approval.
                IconButton(
                    onClick = {
                        refreshPending(scope, mutex, vm, ui, settings, pending, loading, approving, error)
                    },
                    enabled = !loading.value && !approving.value,
                    content = { refreshIcon() }
                )
                // Closing is blocked only during an approval; the sheet can still be dismissed
                // while a refresh is loading. This button only ever sets open to false.
                IconButton(
                    onClick = { open.value = false },
                    enabled = !approving.value,
                    content = { closeIcon() }
                )
            }
            // One bar covers both kinds of work, so it stays visible until loading and approving
            // are both false.
            if (loading.value || approving.value) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            // A blank message, including one made only of spaces, hides the error line.
            if (error.value.isNotBlank()) {
                Text(
                    error.value,
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text("Auto-approve new orders", style = MaterialTheme.typography.titleSmall)
                    Text(
                        "Checkout always needs approval",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The switch is on only when settings holds the exact text "true" for this key.
                // Null settings, a missing key or "TRUE" all show it off. Its position comes from
                // settings, so tapping only asks setAutoApprove for the new value, and the switch
                // moves only when settings itself changes.
                Switch(
                    checked = settings.value?.text("autoApproveRequests") == "true",
                    onCheckedChange = { checked ->
                        setAutoApprove(
                            scope = scope,
                            mutex = mutex,
                            vm = vm,
                            ui = ui,
                            approving = approving,
                            onApproved = onApproved,
                            pending = pending,
                            settings = settings,
                            error = error,
                            enabled = checked
                        )
                    },
                    enabled = !approving.value && !loading.value
                )
            }
            LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Reads the list once, so the empty check and the items below see the same
                // snapshot.
                val list = pending.value
                // The empty notice needs no orders, no load running and no error. A running or
                // failed fetch is therefore never reported as having no notifications.
                if (list.isEmpty() && !loading.value && error.value.isBlank()) {
                    item { emptyState() }
                }
                // Each row is keyed by the order's id, so a row's state moves with its order when
                // the list changes. Two orders sharing an id would make LazyColumn throw.
                items(list, key = { it.text("id") }) { order ->
                    NotificationItem(
                        order = order,
                        settings = settings,
                        scope = scope,
                        mutex = mutex,
                        vm = vm,
                        ui = ui,
                        onApproved = onApproved,
                        pending = pending,
                        approving = approving,
                        error = error,
                        checkoutNotification = checkoutNotification,
                        checkoutOrder = checkoutOrder,
                        printKitchen = printKitchen,
                        printDocument = printDocument,
                        checkoutPrint = checkoutPrint
                    )
                }
            }
        }
    }
}

/** Secondary text, such as the empty notice. */
internal val VersaMuted = Color(0xFF66758C)

/**
 * The string is the icon's content description, read out by accessibility services.
 */
@Composable
private fun refreshIcon() = Icon(Icons.Default.Refresh, "Refresh")

@Composable
private fun closeIcon() = Icon(Icons.Default.Close, "Close")

/**
 * A muted card shown at the top of the list when nothing awaits approval.
 */
@Composable
private fun emptyState() {
    Card { Text("There are no notifications.", Modifier.padding(18.dp), color = VersaMuted) }
}
