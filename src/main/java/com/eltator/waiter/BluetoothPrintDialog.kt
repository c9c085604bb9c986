/*
 * Lets the user choose paired Bluetooth printers for one shop, keeps those choices in
 * SharedPreferences, and prints a RestaurantPrintDocument either to one front receipt printer or
 * to up to five kitchen printers. With no document, BluetoothPrintDialog only edits settings: its
 * confirm button saves and closes. With a document, the confirm button saves, then rechecks
 * pairing on the IO dispatcher and hands the job to BluetoothPrinter. The permission state and the
 * paired-device list are refreshed on resume and whenever permission changes. PrinterSettingsCard
 * opens the dialog through a boolean state, and both print paths save through savePrinterSettings
 * first.
 */
package com.eltator.waiter

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Non-blank, distinct addresses, at most five.
internal fun kitchenPrinterAddresses(addresses: Collection<String>) = addresses
    .filterTo(LinkedHashSet()) { it.isNotBlank() }
    .take(5)
    .toSet()

/**
 * document == null puts the dialog in settings mode. The kitchen argument only sets the starting
 * mode when there is no document; otherwise document.kitchen decides it.
 */
@Composable
fun BluetoothPrintDialog(
    document: RestaurantPrintDocument? = null,
    shop: String,
    kitchen: Boolean = false,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    val printer = remember { BluetoothPrinter(context) }
    // Uri.encode percent-encodes the shop name before it goes into the preferences file name, so
    // each shop gets its own file and characters such as '/' never reach the name.
    val preferences = remember(shop) {
        context.getSharedPreferences("versa_printers_${Uri.encode(shop)}", Context.MODE_PRIVATE)
    }
    // Below Android 12 (API S), BLUETOOTH_CONNECT is not a runtime permission, so access counts as
    // granted.
    var allowed by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The grant result is written to allowed, which restarts the LaunchedEffect below and loads
    // the paired devices.
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { allowed = it }
    var devices by remember { mutableStateOf<List<BluetoothDevice>>(emptyList()) }
    var printKitchen by remember { mutableStateOf(document?.kitchen ?: kitchen) }
    // take(1) keeps at most one saved receipt address, because the receipt path calls
    // selected.single(). getStringSet may return null, which orEmpty turns into an empty set.
    var front by remember { mutableStateOf(preferences.getStringSet("receipt", emptySet()).orEmpty().take(1).toSet()) }
    var kitchens by remember { mutableStateOf(kitchenPrinterAddresses(preferences.getStringSet("kitchen", emptySet()).orEmpty())) }
    var paper by remember { mutableIntStateOf(preferences.getInt("paper", 80)) }
    // The chips switch which set the checkboxes edit. Both sets stay in memory and are always
    // saved together.
    val selected = if (printKitchen) kitchens else front
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Re-reads the permission and the device list each time the screen resumes. This catches a
    // permission granted in system settings, or a printer paired in Bluetooth settings, while the
    // app was in the background.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        allowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) ==
            PackageManager.PERMISSION_GRANTED
        if (allowed) runCatching { devices = printer.paired() }
            .onFailure { message = it.message.orEmpty() }
    }

    // Runs once on first composition and again whenever allowed changes. Any failure from paired()
    // is shown as the message instead of crashing.
    LaunchedEffect(allowed) {
        if (allowed) runCatching { devices = printer.paired() }
            .onFailure { message = it.message.orEmpty() }
    }

    // Dismissing is blocked while busy so a running print keeps its dialog. Print is enabled in
    // settings mode, or when at least one printer is selected and every selected address is among
    // the listed devices.
    AlertDialog(
        onDismissRequest = { if (!busy) onDismiss() },
        confirmButton = {
            TextButton(
                enabled = !busy && allowed &&
                    (document == null || (selected.isNotEmpty() && selected.all { address -> devices.any { it.address == address } })),
                onClick = {
                savePrinterSettings(preferences, front, kitchens, paper)
                if (document == null) return@TextButton onDismiss()
                busy = true
                message = ""
                scope.launch {
                    // Saving happens before this block, so the printer choice is kept even if
                    // printing fails.
                    runCatching {
                        withContext(Dispatchers.IO) {
                            // Pairing is checked again at tap time, because a device can be
                            // unpaired after the list was built. error() throws
                            // IllegalStateException, whose message ends up in onFailure.
                            val paired = printer.paired()
                            if (selected.isEmpty()) error("Select at least one printer")
                            if (selected.any { address -> paired.none { it.address == address } }) error("One or more selected printers are no longer paired")
                            // In receipt mode, single() is safe here: front holds at most one
                            // address and the empty case has already thrown.
                            if (printKitchen) printer.printKitchenGroup(document, selected, paired, paper)
                            else printer.printReceipt(document, selected.single(), paired, paper)
                        }
                    }.onSuccess {
                        // On success the dialog closes. On failure it stays open and shows the
                        // exception message, or a generic text if there is none.
                        message = "Print data sent. Confirm the job on the printer."
                        onDismiss()
                    }.onFailure { message = it.message ?: "Printing failed." }
                    // Runs after either outcome, so the buttons become usable again.
                    busy = false
                }
            }) { Text("Print", maxLines = 1, softWrap = false) }
        },
        dismissButton = { TextButton(onDismiss, enabled = !busy) { Text("Close") } },
        title = {
            Text(
                when {
                    document == null -> "Receipt & kitchen printers"
                    printKitchen -> "Print kitchen order"
                    else -> "Print invoice"
                },
            )
        },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(
                    "Printer choices are saved for this restaurant on this Android device.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The mode chips appear only in settings mode. When printing, the document fixes
                // the mode.
                if (document == null) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        FilterChip(
                            selected = !printKitchen,
                            onClick = { printKitchen = false },
                            label = { Text("Receipts") },
                        )
                        FilterChip(
                            selected = printKitchen,
                            onClick = { printKitchen = true },
                            label = { Text("Kitchen tickets") },
                        )
                    }
                }
                Text(
                    if (printKitchen) "Kitchen printers (up to 5)" else "Front receipt printer (choose 1)",
                    style = MaterialTheme.typography.titleSmall,
                )
                if (printKitchen) {
                    Text(
                        "One tap sends one copy to every selected kitchen printer.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                if (!allowed && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    TextButton(
                        onClick = { permission.launch(Manifest.permission.BLUETOOTH_CONNECT) },
                    ) { Text("Grant Bluetooth permission") }
                }
                // One checkbox per paired device. In kitchen mode, once five are selected,
                // unchecked boxes are disabled while checked ones stay enabled so they can be
                // removed. For example, with five ticked a sixth is greyed out, and unticking one
                // enables it again.
                devices.forEach { device ->
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        val checked = device.address in selected
                        Checkbox(
                            enabled = !busy && (!printKitchen || selected.size < 5 || checked),
                            checked = checked,
                            onCheckedChange = { checked ->
                                if (printKitchen) {
                                    // Plain set add and remove. Duplicates cannot occur, and the
                                    // five-item limit is enforced by the enabled condition above,
                                    // not here.
                                    kitchens = if (checked) kitchens + device.address else kitchens - device.address
                                } else {
                                    // Ticking another device replaces the previous one, so the
                                    // front set works like a radio choice. Unticking leaves no
                                    // receipt printer.
                                    front = if (checked) setOf(device.address) else emptySet()
                                }
                            },
                        )
                        // The device name can be null, so the address is shown instead.
                        Text(device.name ?: device.address, Modifier.padding(top = 12.dp))
                    }
                }
                if (allowed && devices.isEmpty()) Text("No paired printers found.")
                // A selected address that is not among the paired devices (for example an unpaired
                // printer) triggers this warning. With a document, the same case keeps Print
                // disabled.
                if (selected.any { saved -> devices.none { it.address == saved } }) {
                    Text("A saved printer is unavailable. Pair it again or choose another printer.")
                }
                // runCatching covers a device with no activity for the Bluetooth settings intent,
                // showing the error instead of crashing.
                TextButton(
                    enabled = !busy,
                    onClick = {
                        runCatching { context.startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                            .onFailure { message = it.message.orEmpty() }
                    },
                ) { Text("Pair a printer in Bluetooth settings") }
                HorizontalDivider()
                Text("Receipt paper", style = MaterialTheme.typography.titleSmall)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Only 80 mm and 58 mm can be chosen. The stored value defaults to 80 when
                    // nothing has been saved.
                    listOf(80, 58).forEach {
                        FilterChip(
                            enabled = !busy,
                            selected = paper == it,
                            onClick = { paper = it },
                            label = { Text("${it}mm") },
                        )
                    }
                }
                Text(
                    "Confirm paper size in Android's printer service. Bluetooth uses the printer's configured width.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The Android print-service path also saves the current choices first, then passes
                // the paper width to printRestaurantDocument.
                if (document != null) {
                    OutlinedButton(
                        enabled = !busy,
                        onClick = {
                            savePrinterSettings(preferences, front, kitchens, paper)
                            printRestaurantDocument(context, document, paper)
                        },
                    ) { Text("Use Android printer service") }
                }
                // Holds the last error or status text and stays hidden while blank.
                if (message.isNotBlank()) Text(message)
            }
        },
    )
}

/**
 * The printer card of the Settings module. While the state is true it shows BluetoothPrintDialog
 * with no document, for the shop of the activity's WaiterViewModel (the one WaiterApp uses).
 */
@Composable
internal fun PrinterSettingsCard(printerSettingsState: MutableState<Boolean>) {
    // ui is collected with lifecycle awareness, so the dialog always opens for the current shop.
    val ui by viewModel<WaiterViewModel>().ui.collectAsStateWithLifecycle()
    Card(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Printers", style = MaterialTheme.typography.titleMedium)
                Text("Receipt & kitchen printers and receipt paper for this device.", color = VersaMuted)
            }
            OutlinedButton(onClick = { printerSettingsState.value = true }) { Text("Set up") }
        }
    }
    // The dialog stays composed while the state is true. Both its Close button and a completed
    // save set the state back to false.
    if (printerSettingsState.value) {
        BluetoothPrintDialog(shop = ui.shop, onDismiss = { printerSettingsState.value = false })
    }
}

/**
 * Writes all three keys every time, so both the receipt and kitchen selections persist whichever
 * mode was active. apply() commits in the background and does not block the UI thread.
 */
private fun savePrinterSettings(
    preferences: SharedPreferences,
    front: Set<String>,
    kitchens: Set<String>,
    paper: Int,
) = preferences.edit()
    .putStringSet("receipt", front)
    .putStringSet("kitchen", kitchens)
    .putInt("paper", paper)
    .apply()
