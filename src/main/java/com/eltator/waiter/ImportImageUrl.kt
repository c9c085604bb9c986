/*
 * Asks the API to import an image URL for the current shop.
 */
package com.eltator.waiter

internal suspend fun importImageUrl(vm: WaiterViewModel, ui: UiState, url: String): String {
    return vm.api.importImage(ui.shop, url)
}
