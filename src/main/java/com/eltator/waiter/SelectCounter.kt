/*
 * Switches the chosen counter in Compose state and, in the same call, sets the category to 0 and
 * the search text to empty.
 */
package com.eltator.waiter

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/* Selects a counter and clears the category and search filters. */
fun selectCounter(
    counterId: Int,
    selectedCounter: MutableState<Int?>,
    categoryId: MutableIntState,
    search: MutableState<String>
) {

    // Category and search reset together with the counter so no earlier filter stays applied.
    selectedCounter.value = counterId
    categoryId.intValue = 0
    search.value = ""
}
