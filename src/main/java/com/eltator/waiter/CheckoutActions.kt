/*
 * Draws the checkout's two completion buttons and sends either press down one chain: the button's
 * onClick calls complete, complete hands the work to runManagement, and runManagement runs
 * completeCheckout. The only thing that differs between the two presses is the print flag. Every
 * piece of form and screen state is a constructor property passed straight through, and the class
 * adds nothing of its own. runManagement receives scope, busy, vm and error. Everything else goes
 * on to completeCheckout.
 */
package com.eltator.waiter

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the checkout form and screen state that the action row hands on unchanged to complete; the
 * class keeps no state of its own.
 */
internal class CheckoutActions(
    val validCheckout: Boolean,
    val scope: CoroutineScope,
    val vm: WaiterViewModel,
    val tableCharge: MutableState<String>,
    val serviceCharge: MutableState<String>,
    val applicableDeliveryFee: Double,
    val discountPercent: MutableState<String>,
    val checkoutTaxRate: MutableState<String>,
    val order: JsonObject,
    val ui: UiState,
    val settings: JsonObject,
    val path: String,
    val module: MutableState<ManagementModule>,
    val menuCategoryId: MutableState<String>,
    val selectedFilter: MutableState<String>,
    val menuPage: MutableIntState,
    val selectedBusinessDate: MutableState<LocalDate>,
    val menuTotalCount: MutableIntState,
    val selectedFloorId: MutableState<String>,
    val busy: MutableState<Boolean>,
    val checkout: MutableState<JsonObject?>,
    val detail: MutableState<JsonObject?>,
    val bluetoothDocument: MutableState<RestaurantPrintDocument?>,
    val search: MutableState<String>,
    val menuPageSize: Int,
    val lookups: MutableState<Map<String, List<JsonObject>>>,
    val records: MutableState<List<JsonObject>>,
    val error: MutableState<String>,
) {
    /**
     * busy.value is read on each composition, so the buttons come back as soon as busy is cleared.
     * validCheckout is a plain Boolean fixed when the object is built, so a new CheckoutActions is
     * needed for that part of the rule to change.
     */
    @Composable
    fun Content() {
    // Both buttons share one enabled rule, so neither can be pressed while busy is set or while
    // the checkout is not valid.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      // Passes false as the final argument, so this completes without printing; apart from that
      // flag the two argument lists must stay identical.
      OutlinedButton(
          enabled = !busy.value && validCheckout,
          onClick = {
            complete(applicableDeliveryFee, vm, order, ui, settings, tableCharge, serviceCharge, discountPercent,
                checkoutTaxRate, checkout, detail, bluetoothDocument, path, module, menuCategoryId, selectedFilter,
                search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId,
                records, scope, busy, error, false)
          },
      ) {
        // This outlined button is the plain completion. The filled button beside it is the one
        // that also prints.
        Text("Complete")
      }
      // Differs from the Complete button only in the final true argument.
      Button(
          enabled = !busy.value && validCheckout,
          onClick = {
            // Same checkout, followed by printing the receipt
            complete(applicableDeliveryFee, vm, order, ui, settings, tableCharge, serviceCharge, discountPercent,
                checkoutTaxRate, checkout, detail, bluetoothDocument, path, module, menuCategoryId, selectedFilter,
                search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId,
                records, scope, busy, error, true)
          },
      ) {
        Text("Complete & print")
      }
    }}
}

/** Runs completeCheckout in scope under the busy flag; a failure leaves the checkout open and shows in error. */
private fun complete(
    applicableDeliveryFee: Double, vm: WaiterViewModel, order: JsonObject, ui: UiState, settings: JsonObject,
    tableCharge: MutableState<String>, serviceCharge: MutableState<String>, discountPercent: MutableState<String>,
    checkoutTaxRate: MutableState<String>, checkout: MutableState<JsonObject?>, detail: MutableState<JsonObject?>,
    bluetoothDocument: MutableState<RestaurantPrintDocument?>, path: String, module: MutableState<ManagementModule>,
    menuCategoryId: MutableState<String>, selectedFilter: MutableState<String>, search: MutableState<String>,
    menuPageSize: Int, menuPage: MutableIntState, selectedBusinessDate: MutableState<LocalDate>,
    menuTotalCount: MutableIntState, lookups: MutableState<Map<String, List<JsonObject>>>,
    selectedFloorId: MutableState<String>, records: MutableState<List<JsonObject>>, scope: CoroutineScope,
    busy: MutableState<Boolean>, error: MutableState<String>, print: Boolean
) = runManagement(scope, busy, vm, error) {
    // Arguments are positional and several neighbours share the type MutableState<String>, so a
    // swap would still compile and quietly cross two fields. Compared with complete's own
    // parameters, print moves up to fifth place here. scope, busy and error are not forwarded,
    // because runManagement already holds them.
    completeCheckout(applicableDeliveryFee, vm, order, ui, print, settings, tableCharge, serviceCharge, discountPercent,
        checkoutTaxRate, checkout, detail, bluetoothDocument, path, module, menuCategoryId, selectedFilter, search,
        menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
}
