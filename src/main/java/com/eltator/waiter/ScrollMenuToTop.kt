/*
 * Jumps the grid to its first item, without animation, but only while the Menu module is shown.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.MutableState

internal suspend fun scrollMenuToTop(gridState: LazyGridState, moduleState: MutableState<ManagementModule>) {
    if (moduleState.value.title == "Menu") {
        gridState.scrollToItem(0)
    }
}
