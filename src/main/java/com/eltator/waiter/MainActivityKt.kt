package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Login screen: the shop entry first, then the staff selection, the PIN entry, and the buttons
// that connect, log in or change shop.

val Orange = Color(0xFFF79A37)
private val Dark = Color(0xFF101417)
private val LoginFieldHint = Color(0xFFAAB4B8)

@Composable
private fun LoginScreen(
    vm: WaiterViewModel,
    ui: UiState,
    initialShop: String,
    onShopEntered: (String) -> Unit,
) {
    var shop by rememberSaveable { mutableStateOf(initialShop) }
    // Keyed on ui.shop, so the typed PIN is dropped whenever the connected shop changes.
    var pin by rememberSaveable(ui.shop) { mutableStateOf("") }
    // Also keyed on ui.shop. Starts as the first staff id, or 0 when the list is empty, so it may
    // match nobody once staff load later.
    var selectedStaffId by rememberSaveable(ui.shop) { mutableIntStateOf(ui.staffMembers.firstOrNull()?.id ?: 0) }
    // Plain remember, so the menu closes after configuration changes.
    var staffMenuOpen by remember { mutableStateOf(false) }
    // Falls back to the first member when the saved id is missing. That member is then both shown
    // and used for sign-in. Null only when the list is empty.
    val selectedStaff = ui.staffMembers.firstOrNull { it.id == selectedStaffId } ?: ui.staffMembers.firstOrNull()

    Surface(Modifier.fillMaxSize(), color = Dark) {
        Column(
            Modifier
                .padding(32.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("VERSA", color = Orange, fontWeight = FontWeight.Black, style = MaterialTheme.typography.displaySmall)
            Text("Restaurant management", Modifier.padding(bottom = 24.dp), color = Color.White)

            // Branches on the shop in ui, not the local field, so the shop entry stays visible
            // until the view model reports a shop.
            if (ui.shop.isBlank()) {
                OutlinedTextField(
                    value = shop,
                    onValueChange = { value ->
                        shop = value.filter { it.isLetterOrDigit() || it == '_' }.take(50)
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(textAlign = TextAlign.Center),
                    label = { Text("Shop") },
                    supportingText = { Text("Letters, digits and underscores") },
                    colors = loginFieldColors(),
                    singleLine = true,
                )
                // The same trimmed value goes to onShopEntered first, then to connect.
                Button(
                    onClick = {
                        val normalized = shop.trim()
                        onShopEntered(normalized)
                        vm.connect(normalized)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 12.dp),
                    enabled = shop.isNotBlank() && !ui.loading,
                ) { Text(if (ui.loading) "Connecting…" else "Continue") }
            } else {
                Text(
                    text = "Shop: ${ui.shop}",
                    modifier = Modifier.padding(bottom = 12.dp),
                    color = LoginFieldHint,
                )
                Text(
                    text = "Choose your account",
                    color = LoginFieldHint,
                    style = MaterialTheme.typography.labelMedium,
                )
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    OutlinedButton(
                        onClick = { staffMenuOpen = true },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(selectedStaff?.name ?: "Select staff") }
                    DropdownMenu(
                        expanded = staffMenuOpen,
                        onDismissRequest = { staffMenuOpen = false },
                    ) {
                        ui.staffMembers.forEach { staff ->
                            DropdownMenuItem(
                                text = { Text(staff.name) },
                                onClick = {
                                    selectedStaffId = staff.id
                                    staffMenuOpen = false
                                },
                            )
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = pin,
                    onValueChange = { input -> pin = input.filter { it.isDigit() }.take(4) },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(textAlign = TextAlign.Center),
                    label = { Text("PIN") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    colors = loginFieldColors(),
                    singleLine = true,
                )
                Button(
                    onClick = { if (selectedStaff != null) vm.login(selectedStaff.id, pin) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 20.dp),
                    enabled = selectedStaff != null && pin.length == 4 && !ui.loading,
                ) { Text(if (ui.loading) "Signing in…" else "Sign in") }
                // Clears the PIN right away, before changeShop runs.
                TextButton(
                    onClick = {
                        pin = ""
                        vm.changeShop()
                    },
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) { Text("Change shop") }
            }
            // Shown under both branches, so connection and sign-in errors appear in the same
            // place.
            if (ui.error.isNotBlank()) {
                Text(ui.error, Modifier.padding(top = 12.dp), color = Color(0xFFFF775F))
            }
        }
    }
}
