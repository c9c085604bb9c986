/*
 * Turns a per-item grid span function into a lookup by index for lazy grids.
 */
package com.eltator.waiter

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemsSpan<T : Any>(
    private val span: (LazyGridItemSpanScope.(item: T) -> GridItemSpan),
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Gets the item at index, then calls span with scope as receiver. An index out of range
     * throws.
     */
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ) = span(scope, items[index])
}
