/*
 * Holds one order line with its quantity, unit price and a stored subtotal; every field has a
 * default.
 */
package com.eltator.waiter

data class OrderItem(
    val id: Int = 0,
    val menuItemId: Int = 0,
    val menuItemName: String = "",
    val quantity: Int = 1,
    val unitPrice: Double = 0.0,
    val subtotal: Double = 0.0,
    val specialInstructions: String = "",
    val isFoc: Boolean = false
)
