/*
 * Three image-loading outcomes; only Ready carries a file, the cached copy to show.
 */
package com.eltator.waiter

import java.io.File

/** Where CachedRestaurantImage is: still loading, failed, or ready with the cached file. */
sealed interface CachedImageState {
    data object Loading : CachedImageState
    data object Failed : CachedImageState
    data class Ready(val file: File) : CachedImageState
}
