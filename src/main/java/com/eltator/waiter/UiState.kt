/*
 * Holds one immutable snapshot of the app's data and status flags; every field is a val, so
 * changes come from building a new copy.
 */
package com.eltator.waiter

/**
 * Every field has a default (empty, null, false, zero or ShiftState.Off), so UiState() builds a
 * full starting value with no arguments.
 */
data class UiState(
    val shop: String = "",
    val staffMembers: List<Staff> = emptyList(),
    val waiter: Staff? = null,
    val categories: List<Category> = emptyList(),
    val floors: List<Floor> = emptyList(),
    val tables: List<Table> = emptyList(),
    val menu: List<MenuItem> = emptyList(),
    val orders: List<Order> = emptyList(),
    val loading: Boolean = false,
    val error: String = "",
    // Language settings
    val language: String = "",
    // Business settings
    val taxRate: Double = 0.0,
    val myShift: ShiftState = ShiftState.Off
)
