/*
 * Turns a per-item key function into a lookup by index over items.
 */
package com.eltator.waiter

private class GridItemsKey<T : Any>(
    private val key: ((item: T) -> Any),
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
