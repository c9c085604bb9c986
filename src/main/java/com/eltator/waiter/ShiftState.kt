/*
 * Models a shift as either clocked on since a stored time, or off.
 */
package com.eltator.waiter

/**
 * The signed-in staff member's shift, kept for the session: On holds the clock-in time.
 */
sealed interface ShiftState {
    data class On(val since: Long) : ShiftState
    data object Off : ShiftState
}
