/*
 * Sends plain text to Bluetooth printers over an RFCOMM serial socket. Kitchen tickets built from
 * an Order, and restaurant documents rendered at a width chosen by paper size, both end in
 * printText. printText opens, writes to and closes a fresh socket on every call. Target printers
 * come from the adapter's bonded devices.
 */
package com.eltator.waiter

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import java.io.IOException
import java.util.UUID

class BluetoothPrinter(private val context: Context) {
    private companion object {
        /**
         * Standard Serial Port Profile service UUID used to open the RFCOMM socket.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    }

    private fun getAdapter(): BluetoothAdapter? {
        // Null when the device has no Bluetooth adapter.
        return (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    }

    @SuppressLint("MissingPermission")
    fun paired(): List<BluetoothDevice> {
        // A missing adapter gives an empty list; unnamed devices sort by their address.
        return getAdapter()?.bondedDevices.orEmpty()
            .sortedBy { it.name ?: it.address }
    }

    @Throws(IOException::class)
    fun print(address: String, order: Order) {
        printText(address, kitchenTicket(order))
    }

    @Throws(IOException::class)
    fun printText(address: String, text: String) {
        // A missing adapter raises IllegalStateException, not IOException.
        val bluetooth = checkNotNull(getAdapter()) { "Bluetooth unavailable" }
        // use closes the socket even when connect or a write throws; the IOException still reaches
        // the caller.
        bluetooth.getRemoteDevice(address).createRfcommSocketToServiceRecord(SPP_UUID).use { socket ->
            socket.connect()
            socket.outputStream.use { stream ->
                // ESC @ resets the printer before the text is sent
                stream.write(byteArrayOf(0x1B, 0x40))
                // The three extra newlines feed blank paper after the text.
                stream.write("$text\n\n\n".toByteArray())
                stream.flush()
            }
        }
    }

    @Throws(IOException::class)
    fun printReceipt(document: RestaurantPrintDocument, address: String, paired: List<BluetoothDevice>, paper: Int) =
        printDocument(document, setOf(address), paired, paper)

    /** One copy goes to every selected kitchen printer. */
    @Throws(IOException::class)
    fun printKitchenGroup(document: RestaurantPrintDocument, addresses: Set<String>, paired: List<BluetoothDevice>, paper: Int) =
        printDocument(document, addresses, paired, paper)

    // Sends the document's thermal text through printText to each selected printer among the paired
    // devices, one after another. 58 mm paper takes 32 characters a line; any other paper, 48.
    private fun printDocument(document: RestaurantPrintDocument, addresses: Set<String>, paired: List<BluetoothDevice>, paper: Int) {
        val text = document.thermalText(if (paper == 58) 32 else 48)
        // Addresses without a matching paired device are skipped silently, and the first failing
        // printer stops the ones after it.
        paired.filter { it.address in addresses }.forEach { printText(it.address, text) }
    }

    private fun kitchenTicket(order: Order): String = buildString {
        appendLine("KITCHEN ORDER #${order.id}")
        appendLine("TABLE ${order.tableNumber}   ${order.waiterName}")
        appendLine("--------------------------------")
        order.orderItems.forEach { item ->
            appendLine("${item.quantity} x ${item.menuItemName}")
            // Blank instructions are left off, so the item takes a single line.
            if (item.specialInstructions.isNotBlank()) appendLine("  * ${item.specialInstructions}")
        }
        if (order.notes.isNotBlank()) appendLine("NOTE: ${order.notes}")
        // This appends four newlines, and printText adds three more after the ticket.
        appendLine("\n\n\n")
    }
}
