/*
 * Holds one item's quantity as text, its name, its BigDecimal subtotal and its instructions.
 */
package com.eltator.waiter

import java.math.BigDecimal

data class RestaurantPrintItem(
    val quantity: String,
    val name: String,
    val subtotal: BigDecimal,
    val instructions: String,
)
