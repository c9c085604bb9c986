/*
 * Describes one menu entry with its price, availability, category and counter, plus a barcode that
 * findMenuItemByBarcode matches ignoring case, skipping blank barcodes.
 */
package com.eltator.waiter

data class MenuItem(
    val id: Int = 0,
    val name: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val isAvailable: Boolean = true,
    val imageUrl: String = "",
    val categoryId: Int = 0,
    val categoryName: String = "",
    val barcode: String = "",
    val isInstantFood: Boolean = false,
    val counterId: Int? = null,
    val counterName: String = ""
)
