/*
 * Holds the finished figures of one receipt or kitchen ticket and turns them into fixed-width
 * text. thermalText writes from top to bottom into one StringBuilder through three local helpers.
 * wrapped gives wrapReceiptText the line width and a measure that counts characters, centered pads
 * each wrapped line, and row sets a value flush right after its label. The kitchen flag picks the
 * ticket layout, with no prices and starred instructions, or the invoice layout, with prices,
 * extra charges, subtotal, tax and grand total, all formatted by money.
 */
package com.eltator.waiter

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * One receipt or kitchen ticket as receiptDocument computes it. The PDF adapter and the Bluetooth
 * printer both print from it, so both show the same figures.
 */
data class RestaurantPrintDocument(
    val kitchen: Boolean,
    val shopName: String,
    val shopAddress: String,
    val shopPhone: String,
    val logoUrl: String,
    val currencySymbol: String,
    val orderId: String,
    val tableNumber: String,
    val waiterName: String,
    val createdAt: String,
    val items: List<RestaurantPrintItem>,
    val charges: List<RestaurantPrintCharge>,
    val subtotal: BigDecimal,
    val taxRate: BigDecimal,
    val tax: BigDecimal,
    val total: BigDecimal,
    val notes: String,
) {
    /**
     * The currency symbol and the amount at two decimals, joined by one space: "Ks 25.00", or
     * "-25.00" with no symbol.
     */
    fun money(value: BigDecimal): String =
        "$currencySymbol ${value.setScale(2, RoundingMode.HALF_UP).toPlainString()}".trim()

    /**
     * Plain text for ESC/POS printers, [width] characters to a line (32 fit 58 mm paper, 48 fit
     * 80 mm). It has the same sections as the PDF that RestaurantReceiptPrintAdapter draws.
     */
    fun thermalText(width: Int = 32): String = buildString {
        // Counts characters, as a thermal printer's font is monospaced.
        fun wrapped(value: String, lineWidth: Int = width) =
            wrapReceiptText(value, lineWidth.toFloat()) { it.length.toFloat() }
        // Padding is half the spare width, rounded down and never below zero: on a 32-wide ticket
        // the 21-character "=== KITCHEN ORDER ===" gets 5 spaces.
        fun centered(value: String) =
            wrapped(value).forEach { appendLine(" ".repeat((width - it.length).coerceAtLeast(0) / 2) + it) }
        // The value is right-aligned on the label's first line; a long label wraps below it.
        fun row(label: String, value: String) =
            wrapped(label, width - value.length - 1).forEachIndexed { index, line ->
                appendLine(if (index > 0) line else line + " ".repeat((width - line.length - value.length).coerceAtLeast(1)) + value)
            }
        val divider = "-".repeat(width)

        if (kitchen) {
            centered("=== KITCHEN ORDER ===")
            appendLine(divider)
            // Only the exact text "Takeaway" switches to the takeaway heading; any other value
            // prints after "TABLE".
            centered(if (tableNumber == "Takeaway") "TAKEAWAY" else "TABLE $tableNumber")
        } else {
            centered(shopName.uppercase())
            // A blank address or phone is left out rather than printed as an empty line.
            if (shopAddress.isNotBlank()) centered(shopAddress)
            if (shopPhone.isNotBlank()) centered("Tel: $shopPhone")
            centered("INVOICE")
        }
        appendLine(divider)
        row("Order", "#$orderId")
        row(if (tableNumber == "Takeaway") "Service" else "Table", tableNumber)
        if (waiterName.isNotBlank()) row("Waiter", waiterName)
        row("Date", createdAt)
        appendLine(divider)
        if (kitchen) appendLine("ITEMS TO PREPARE")
        items.forEach { item ->
            if (kitchen) wrapped("${item.quantity} x ${item.name}").forEach { appendLine(it) }
            else row("${item.quantity} x ${item.name}", money(item.subtotal))
            if (item.instructions.isNotBlank()) {
                // Wrapping to the width less two keeps each line within the paper once the
                // two-space indent is added.
                wrapped(if (kitchen) "*** ${item.instructions} ***" else "* ${item.instructions}", width - 2)
                    .forEach { appendLine("  $it") }
            }
        }
        if (notes.isNotBlank()) {
            appendLine(divider)
            appendLine(if (kitchen) "ORDER NOTES" else "NOTES")
            wrapped(notes.trim()).forEach { appendLine(it) }
        }
        appendLine(divider)
        if (kitchen) {
            centered("END OF KITCHEN ORDER")
        } else {
            if (charges.isNotEmpty()) {
                appendLine("ADDITIONAL CHARGES")
                charges.forEach { row(it.name, money(it.amount)) }
                appendLine(divider)
            }
            // money rounds half up, so 2.345 prints as 2.35. At width 32, "Subtotal" and "Ks
            // 25.00" are 8 characters each and get 16 spaces between them.
            row("Subtotal", money(subtotal))
            // toPlainString keeps a stripped 10.00 as "10" rather than "1E+1".
            row("Tax (${taxRate.stripTrailingZeros().toPlainString()}%)", money(tax))
            appendLine(divider)
            row("GRAND TOTAL", money(total))
            appendLine(divider)
            centered("THANK YOU! PLEASE COME AGAIN.")
        }
    }
}
