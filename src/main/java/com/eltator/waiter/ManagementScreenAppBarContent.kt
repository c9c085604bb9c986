/*
 * Builds the management top bar. The title shows the current module's title, a menu icon opens the
 * navigation drawer, and the action slot holds ManagementScreenAppBarActions. The function reads
 * only module, scope and drawer itself. Every other state holder and callback is passed unchanged
 * into the action row. Because the title reads module.value, the bar recomposes whenever the
 * module state changes.
 */
package com.eltator.waiter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.time.LocalDate

/**
 * The opt-in is needed because TopAppBar is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ManagementScreenAppBarContent(module: MutableState<ManagementModule>, scope: CoroutineScope, drawer: DrawerState, vm: WaiterViewModel, path: String, ui: UiState, menuCategoryId: MutableState<String>, selectedFilter: MutableState<String>, menuPage: MutableIntState, selectedBusinessDate: MutableState<LocalDate>, menuTotalCount: MutableIntState, selectedFloorId: MutableState<String>, onService: () -> Unit, search: MutableState<String>, menuPageSize: Int, lookups: MutableState<Map<String, List<JsonObject>>>, records: MutableState<List<JsonObject>>, busy: MutableState<Boolean>, error: MutableState<String>) {
    // drawer.open() is a suspend call, so the menu button launches it in the given scope rather
    // than calling it from the click handler.
    TopAppBar(
        title = { Text(module.value.title) },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawer.open() } }) {
                // The menu icon has no content description, so it carries no spoken label.
                Icon(Icons.Default.Menu, contentDescription = null)
            }
        },
        actions = {
            ManagementScreenAppBarActions(scope, vm, path, ui, module, menuCategoryId, selectedFilter, menuPage, selectedBusinessDate, menuTotalCount, selectedFloorId, onService, search, menuPageSize, lookups, records, busy, error)
        }
    )
}
