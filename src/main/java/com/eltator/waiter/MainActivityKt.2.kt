package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Top-level helpers for the menu order screen. They cover reading and writing the screen's
// remembered state, resetting it to the counter view, and the callbacks that submit an order
// and clear a takeaway receipt.

private fun readSearch(s: MutableState<String>): String = s.value

fun writeSearch(s: MutableState<String>, search: String) {
    s.value = search
}

fun readCategoryId(s: MutableIntState): Int = s.intValue

fun writeCategoryId(s: MutableIntState, categoryId: Int) {
    s.intValue = categoryId
}

fun readSelectedCounter(s: MutableState<Int?>): Int? = s.value

fun writeSelectedCounter(s: MutableState<Int?>, selectedCounter: Int?) {
    s.value = selectedCounter
}

/**
 * Returns to the counter view: no counter selected, category set to 0 and the search emptied.
 */
fun backToCounters(
    s: MutableState<Int?>,
    s0: MutableIntState,
    s1: MutableState<String>,
) {
    writeSelectedCounter(s = s, selectedCounter = null)
    writeCategoryId(s = s0, categoryId = 0)
    writeSearch(s = s1, search = "")
}

fun readCart(s: MutableState<List<CartLine>>): List<CartLine> = s.value

fun writeCart(s: MutableState<List<CartLine>>, cart: List<CartLine>) {
    s.value = cart
}

private fun readShowCart(s: MutableState<Boolean>): Boolean = s.value

fun writeShowCart(s: MutableState<Boolean>, showCart: Boolean) {
    s.value = showCart
}

private fun readConfirmCheckout(s: MutableState<Boolean>): Boolean = s.value

fun writeConfirmCheckout(s: MutableState<Boolean>, confirmCheckout: Boolean) {
    s.value = confirmCheckout
}

private fun readTakeawayReceiptId(s: MutableState<Int?>): Int? = s.value

private fun writeTakeawayReceiptId(s: MutableState<Int?>, takeawayReceiptId: Int?) {
    s.value = takeawayReceiptId
}

private fun readTakeawayReceipt(s: MutableState<RestaurantPrintDocument?>): RestaurantPrintDocument? =
    s.value

private fun writeTakeawayReceipt(
    s: MutableState<RestaurantPrintDocument?>,
    takeawayReceipt: RestaurantPrintDocument?,
) {
    s.value = takeawayReceipt
}

private fun readReceiptError(s: MutableState<String?>): String? = s.value

private fun writeReceiptError(s: MutableState<String?>, receiptError: String?) {
    s.value = receiptError
}

private fun readReceiptRetry(s: MutableIntState): Int = s.intValue

private fun writeReceiptRetry(s: MutableIntState, receiptRetry: Int) {
    s.intValue = receiptRetry
}

private fun readConfirmRelease(s: MutableState<Boolean>): Boolean = s.value

fun writeConfirmRelease(s: MutableState<Boolean>, confirmRelease: Boolean) {
    s.value = confirmRelease
}

private fun sendOrder(
    vm: WaiterViewModel,
    table: Table,
    isTakeaway: Boolean,
    cart: MutableState<List<CartLine>>,
    onBack: () -> Unit,
    showCart: MutableState<Boolean>,
    takeawayReceiptId: MutableState<Int?>,
    notes: String,
    checkout: Map<String, Any?>?,
) {
    // Table ids of zero or below mean no table is attached to the order.
    val tableId = table.id?.takeIf { it > 0 }
    // The cart is read once here, so the items sent are the list held when the order is submitted.
    val items = readCart(cart)
    vm.order(
        tableId = tableId,
        isTakeaway = isTakeaway,
        items = items,
        notes = notes,
        checkout = checkout,
        onDone = { completed ->
            onOrderCompleted(
                isTakeaway = isTakeaway,
                onBack = onBack,
                cart = cart,
                showCart = showCart,
                takeawayReceiptId = takeawayReceiptId,
                completed = completed,
            )
        },
    )
}

/**
 * Runs with the order returned on completion. The cart is emptied and its sheet hidden for every
 * order; only then does the flow split by order type.
 */
private fun onOrderCompleted(
    isTakeaway: Boolean,
    onBack: () -> Unit,
    cart: MutableState<List<CartLine>>,
    showCart: MutableState<Boolean>,
    takeawayReceiptId: MutableState<Int?>,
    completed: Order,
) {
    writeCart(
        s = cart,
        cart = emptyList(),
    )
    writeShowCart(
        s = showCart,
        showCart = false,
    )
    // A takeaway order stays on this screen and stores the completed order's id so its receipt can
    // follow; a table order leaves through onBack instead.
    if (isTakeaway) {
        writeTakeawayReceiptId(
            s = takeawayReceiptId,
            takeawayReceiptId = completed.id,
        )
    } else {
        onBack()
    }
}

/**
 * Clears both the receipt document and its id before leaving, so neither is still set once onBack
 * runs.
 */
private fun clearTakeawayReceipt(
    onBack: () -> Unit,
    s: MutableState<RestaurantPrintDocument?>,
    s0: MutableState<Int?>,
) {
    writeTakeawayReceipt(s = s, takeawayReceipt = null)
    writeTakeawayReceiptId(s = s0, takeawayReceiptId = null)
    onBack()
}
