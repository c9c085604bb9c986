package com.eltator.waiter

import android.app.Activity
import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

val Orange = Color(0xFFF79A37)
private val Dark = Color(0xFF101417)
private val LoginFieldBorder = Color(0xFF6D7A80)
private val LoginFieldHint = Color(0xFFAAB4B8)

// ── Main composable ────────────────────────────────────────────────────────────

enum class BackNavigation { CLOSE_TABLE, OPEN_TABLE_SERVICE, CONFIRM_EXIT }

/**
 * Order matters: an open table closes first, then a cashier in table service goes back to
 * Management, and only then does Back ask to exit. A non-cashier never returns to Management.
 */
fun backNavigation(
    selectedTable: Boolean,
    canCashier: Boolean,
    management: Boolean,
): BackNavigation = when {
    selectedTable -> BackNavigation.CLOSE_TABLE
    canCashier && management -> BackNavigation.OPEN_TABLE_SERVICE
    else -> BackNavigation.CONFIRM_EXIT
}

// White text with orange focus accents for the login form fields.
@Composable
private fun loginFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = Color.White,
    unfocusedTextColor = Color.White,
    cursorColor = Orange,
    focusedBorderColor = Orange,
    unfocusedBorderColor = LoginFieldBorder,
    focusedLabelColor = Orange,
    unfocusedLabelColor = LoginFieldHint,
    focusedSupportingTextColor = LoginFieldHint,
    unfocusedSupportingTextColor = LoginFieldHint,
)

@Composable
fun WaiterApp(vm: WaiterViewModel = viewModel()) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE) }
    // rememberSaveable keeps the shop across recreation, including the one a locale change causes.
    // It is "" when no shop was ever stored.
    var savedShop by rememberSaveable { mutableStateOf(prefs.getString("shop_id", "") ?: "") }
    var selectedTable by remember { mutableStateOf<Table?>(null) }
    var confirmExit by remember { mutableStateOf(false) }
    // When the context is not an Activity this is null, and the Exit button then does nothing.
    val activity = context as? Activity
    // Persist the chosen language and apply it as the app locale.
    LaunchedEffect(ui.language) {
        if (ui.language.isNotBlank()) {
            prefs.edit().putString("language", ui.language).apply()
            // Locales are set only when the tag differs, because setApplicationLocales recreates
            // activities and re-running it with the same tag would do so again for nothing.
            if (androidx.appcompat.app.AppCompatDelegate.getApplicationLocales().toLanguageTags() != ui.language) {
                androidx.appcompat.app.AppCompatDelegate.setApplicationLocales(
                    androidx.core.os.LocaleListCompat.forLanguageTags(ui.language)
                )
            }
        }
    }
    // Cashiers start in Management; reset on every session change.
    var management by remember(ui.waiter?.id) { mutableStateOf(true) }
    // Close the table whenever the session changes (login/logout).
    LaunchedEffect(ui.waiter?.id) { selectedTable = null }

    // Back is contextual: close the open table, leave Management, or ask before exiting.
    BackHandler(enabled = ui.waiter != null) {
        // canCashier is compared to true so a null waiter counts as not a cashier.
        when (backNavigation(selectedTable != null, ui.waiter?.canCashier == true, management)) {
            BackNavigation.CLOSE_TABLE -> selectedTable = null
            BackNavigation.OPEN_TABLE_SERVICE -> management = false
            BackNavigation.CONFIRM_EXIT -> confirmExit = true
        }
    }

    if (ui.waiter == null) {
        LoginScreen(vm, ui, savedShop) { shop ->
            savedShop = shop
            // The shop is written to the same private prefs file as the language, so it survives a
            // logout.
            prefs.edit().putString("shop_id", shop).apply()
        }
    } else if (ui.waiter!!.canCashier && management) {
        ManagementScreen(vm, ui) { management = false }
    } else {
        selectedTable?.let { t ->
            MenuOrderScreen(t, ui, vm) { selectedTable = null }
        } ?: TablesScreen(vm, ui, onSelectTable = { selectedTable = it },
            onTakeaway = { selectedTable = Table(0, 0, 0, "Takeaway") },
            onManagement = { management = true })
    }

    if (confirmExit) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = { activity?.finish() }) {
                    Text(stringResource(R.string.action_exit))
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { confirmExit = false }) {
                    Text(stringResource(R.string.action_stay))
                }
            },
            title = { Text(stringResource(R.string.exit_app_title)) },
            text = { Text(stringResource(R.string.exit_app_body)) },
        )
    }
}
