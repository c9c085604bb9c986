/*
 * Posts a checkout for one order using the charges, discount and tax rate entered in the form. It
 * then clears the checkout and detail state, optionally queues a receipt built from the server's
 * reply, and refreshes the management lists. Any parse or request failure throws before a state
 * value is changed.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate

internal suspend fun completeCheckout(applicableDeliveryFee: Double,
  vm: WaiterViewModel,
  order: JsonObject,
  ui: UiState,
  print: Boolean,
  settings: JsonObject,
  tableCharge: MutableState<String>,
  serviceCharge: MutableState<String>,
  discountPercent: MutableState<String>,
  checkoutTaxRate: MutableState<String>,
  checkout: MutableState<JsonObject?>,
  detail: MutableState<JsonObject?>,
  bluetoothDocument: MutableState<RestaurantPrintDocument?>,
  path: String,
  module: MutableState<ManagementModule>,
  menuCategoryId: MutableState<String>,
  selectedFilter: MutableState<String>,
  search: MutableState<String>,
  menuPageSize: Int,
  menuPage: MutableIntState,
  selectedBusinessDate: MutableState<LocalDate>,
  menuTotalCount: MutableIntState,
  lookups: MutableState<Map<String, List<JsonObject>>>,
  selectedFloorId: MutableState<String>,
  records: MutableState<List<JsonObject>>,) {
  val body = mapOf("tableCharge" to tableCharge.value.toDouble(), "serviceCharge" to serviceCharge.value.toDouble(), "deliveryFee" to applicableDeliveryFee, "discountPercent" to discountPercent.value.toDouble(),
    "taxRate" to checkoutTaxRate.value.toDouble())
  // The reply must be a JSON object, and the receipt below is built from this server result rather
  // than from the local form values.
  val completed = JsonParser.parseString(vm.api.call("api/orders/${order.text("id")}/checkout", ui.shop, "POST", body)).asJsonObject

  checkout.value = null

  detail.value = null

  if (print) bluetoothDocument.value = receiptDocument(completed, settings)

  // Reload runs last so the lists reflect the completed order, and any exception above skips it.
  reload(vm, path, ui, module, menuCategoryId, selectedFilter, search, menuPageSize, menuPage, selectedBusinessDate, menuTotalCount, lookups, selectedFloorId, records)
}
