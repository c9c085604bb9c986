/*
 * Works out the order sheet's totals once, at construction, from the cart and tax rate.
 */
package com.eltator.waiter

/**
 * Totals of the cart for the order sheet: FOC lines count in quantity but not in money; there is
 * no discount or tip, so net is the subtotal and total is the taxed amount.
 */
data class OrderTotals(val cart: List<CartLine>, val taxRate: Double, val table: Table) {
    val quantity: Int = cart.sumOf { it.quantity }
    val subtotal: Double = cart.filterNot { it.isFoc }.sumOf { it.item.price * it.quantity }
    val net: Double = subtotal
    /**
     * taxRate is a percent: net 50.0 at 8 gives tax 4.0 and a total of 54.0.
     */
    val tax: Double = net * taxRate / 100.0
    val taxed: Double = net + tax
    val total: Double = taxed
}
