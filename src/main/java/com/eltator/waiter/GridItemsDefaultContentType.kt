/*
 * Default content type that ignores its argument and always returns null.
 */
package com.eltator.waiter

internal object GridItemsDefaultContentType :
    @Suppress("UNUSED_PARAMETER") ((Any?) -> Any?) {
    override fun invoke(items: Any?) = null
}
