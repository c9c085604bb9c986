package com.eltator.waiter

/**
 * Id 0 is the takeaway pseudo-table; floorId 0 means no floor.
 */
data class Table(
    val id: Int = 0,
    val floorId: Int = 0,
    val tableNumber: Int = 0,
    val status: String = "Available",
    val capacity: Int = 0
)
