/*
 * Three fixed back-navigation outcomes, distinguished only by constant name.
 */
package com.eltator.waiter

enum class BackNavigation {
    CLOSE_TABLE,
    OPEN_MANAGEMENT,
    CONFIRM_EXIT
}
