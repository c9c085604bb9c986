package com.eltator.waiter

/**
 * One menu item in the cart; a FOC line is free of charge.
 */
data class CartLine(
    val item: MenuItem,
    val quantity: Int = 1,
    val isFoc: Boolean = false,
    val note: String = ""
) {
    // The server's name for the line note.
    val instructions: String get() = note
}
