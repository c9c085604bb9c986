/*
 * Pairs a charge name with its amount, held as a BigDecimal for exact decimal values.
 */
package com.eltator.waiter

import java.math.BigDecimal

data class RestaurantPrintCharge(
    val name: String,
    val amount: BigDecimal,
)
