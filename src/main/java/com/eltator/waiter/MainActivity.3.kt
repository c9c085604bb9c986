package com.eltator.waiter

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TablesScreen(
    vm: WaiterViewModel,
    ui: UiState,
    onSelectTable: (Table) -> Unit,
    onTakeaway: () -> Unit,
    onManagement: () -> Unit,
) {
    val floors = ui.floors
    // Keyed on floors, so a new or changed floor list resets the selection to its first floor.
    // With no floors it falls back to 0, which the grid filter treats as "all floors".
    var floorId by remember(floors) { mutableIntStateOf(floors.firstOrNull()?.id ?: 0) }
    var showMore by remember { mutableStateOf(false) }
    // Re-pull the data every 4 s so the screen stays live without pressing refresh.
    LaunchedEffect(Unit) {
        // Runs until the screen leaves composition, which cancels the coroutine. The delay comes
        // first, so the first auto refresh fires 4 s after the screen opens, not at once.
        while (true) {
            delay(4000)
            vm.autoRefresh()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Versa Waiter", fontWeight = FontWeight.SemiBold)
                        // An empty string when there is no session keeps the title at two lines.
                        Text(
                            ui.session?.tenantName ?: "", fontSize = 12.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                    }
                },
                actions = {
                    AssistChip(
                        onClick = {
                            when (ui.myShift) {
                                is ShiftState.On -> vm.clockOut()
                                is ShiftState.Off -> vm.clockIn()
                            }
                        },
                        label = {
                            Text(when (ui.myShift) {
                                is ShiftState.On -> "🟢 ${ui.me?.name ?: "On shift"}"
                                is ShiftState.Off -> "⚪ Off shift"
                            })
                        },
                    )
                    TextButton(onClick = { vm.refreshAll() }) { Text("Refresh") }
                    OutlinedButton(onClick = onManagement) { Text("Manage") }
                    Box {
                        TextButton(onClick = { showMore = true }) { Text("⋮") }
                        // Each item closes the menu before calling the view model, so the menu
                        // does not stay open after the action.
                        DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                            DropdownMenuItem(
                                text = { Text("Switch venue") },
                                onClick = { showMore = false; vm.switchTenant() },
                            )
                            DropdownMenuItem(
                                text = { Text("Sign out") },
                                onClick = { showMore = false; vm.logout() },
                            )
                        }
                    }
                },
            )
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            // Takeaway is always visible.
            Button(
                onClick = onTakeaway,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).height(52.dp),
            ) { Text("🧾  Takeaway / pickup") }

            // Floor chips
            LazyRow(contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp)) {
                items(ui.floors) { f ->
                    val sel = f.id == floorId
                    FilterChip(
                        selected = sel,
                        onClick = { floorId = f.id },
                        label = { Text(f.name) },
                        modifier = Modifier.padding(end = 8.dp),
                    )
                }
            }

            // Adaptive fits as many columns of at least 150 dp as the width allows. For example, a
            // 360 dp screen minus 16 dp of padding leaves 344 dp, which gives 2 columns.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 150.dp),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(8.dp),
            ) {
                // Floor id 0 shows the tables of every floor.
                val filtered = ui.tables.filter { floorId == 0 || it.floorId == floorId }
                // Keying by id keeps each card's item state tied to its table across the 4 s
                // refreshes. Table ids must be unique, because the lazy grid rejects duplicate
                // keys.
                items(filtered, key = { it.id }) { table ->
                    TableCard(table, onClick = { onSelectTable(table) })
                }
            }
        }

        // Emitted after the column inside the Scaffold content, so it draws on top of the tables.
        LoadingAndError(ui, vm)
    }
}
