/*
 * Draws the trailing actions of the management top bar: a refresh icon, the notification bell, a
 * small gap and a Service button. The refresh icon and the bell both run reload inside
 * runManagement with the same busy and error holders. Every reload gets the same set of module,
 * filter, paging, date, floor and lookup state. All three controls are enabled only while
 * busy.value is false.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on RowScope, so it can only be called from a row slot such as TopAppBar actions, where
 * these controls are laid out left to right.
 */
@Composable
internal fun RowScope.ManagementScreenAppBarActions(scope: CoroutineScope, vm: WaiterViewModel, path: String, ui: UiState, module: MutableState<ManagementModule>, menuCategoryId: MutableState<String>, selectedFilter: MutableState<String>, menuPage: MutableIntState, selectedBusinessDate: MutableState<LocalDate>, menuTotalCount: MutableIntState, selectedFloorId: MutableState<String>, onService: () -> Unit, search: MutableState<String>, menuPageSize: Int, lookups: MutableState<Map<String, List<JsonObject>>>, records: MutableState<List<JsonObject>>, busy: MutableState<Boolean>, error: MutableState<String>) {
    // Manual refresh of the current module's data while not busy
    IconButton(
        onClick = {
            runManagement(scope, busy, vm, error) {
                // The argument order of reload differs from this function's parameter order
                // (search comes before menuPageSize, and selectedFloorId after lookups), so keep
                // each value in its slot when adding state.
                reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
            }
        },
        enabled = !busy.value
    ) {
        // A null contentDescription leaves the icon without a spoken label.
        Icon(Icons.Default.Refresh, contentDescription = null)
    }
    // The bell gets the same busy gate and the same reload call as the refresh button. Any reload
    // it triggers goes through runManagement with this busy and error state.
    NotificationBell(
        vm,
        ui,
        !busy.value,
        {
            runManagement(scope, busy, vm, error) {
                reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
            }
        }
    )
    // Fixed 6 dp gap between the bell and the Service button.
    Spacer(Modifier.width(6.dp))
    // onService is called directly, without runManagement, so pressing it does not change busy or
    // error here.
    Button(
        onClick = onService,
        modifier = Modifier.padding(end = 8.dp).height(40.dp),
        enabled = !busy.value,
        contentPadding = PaddingValues(horizontal = 12.dp)
    ) {
        Text("Service")
    }
}
