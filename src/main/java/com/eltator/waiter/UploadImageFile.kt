/*
 * Uploads raw image bytes with their MIME type for the current shop.
 */
package com.eltator.waiter

internal suspend fun uploadImageFile(
    vm: WaiterViewModel,
    ui: UiState,
    bytes: ByteArray,
    mime: String
): String {
    return vm.api.uploadPreparedImage(ui.shop, PreparedImage(bytes, mime))
}
