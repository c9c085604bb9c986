package com.eltator.waiter

fun findMenuItemByBarcode(menu: List<MenuItem>, input: String): MenuItem? {
    val code = input.trim()
    if (code.isEmpty()) return null
    // Blank barcodes never match; case is ignored and the first duplicate wins.
    return menu.firstOrNull { !it.barcode.isBlank() && it.barcode.equals(code, true) }
}

val Staff.canManage: Boolean
    get() = role.equals("Admin", true) || role.equals("Manager", true)

val Staff.canCashier: Boolean
    get() = canManage || role.equals("Cashier", true)

/**
 * Roles nest: managers can cashier, cashiers can use the app.
 */
val Staff.canUseApp: Boolean
    get() = canCashier || role.equals("Waiter", true)

/** True when there is at least one order and every order is paid but still in progress. */
fun canReleasePaidTable(orders: List<Order>): Boolean {
    if (orders.isEmpty()) return false
    return orders.all { !it.paidAt.isNullOrBlank() && it.status.equals("InProgress", ignoreCase = true) }
}
