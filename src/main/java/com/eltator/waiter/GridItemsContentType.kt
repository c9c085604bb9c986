/*
 * Turns a per-item content type function into a lookup by index.
 */
package com.eltator.waiter

private class GridItemsContentType<T : Any>(
    private val contentType: ((item: T) -> Any?),
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
