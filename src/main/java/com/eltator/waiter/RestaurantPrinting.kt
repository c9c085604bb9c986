/*
 * Builds Android print jobs for restaurant receipts and business reports, and wraps text for
 * receipt layout. printRestaurantDocument sizes a custom receipt page from the document's content
 * through receiptPaperHeightMils, then hands a receipt adapter to the PrintManager.
 * printBusinessReport prints on landscape A4 instead. Both wrap overloads share one word-wrap
 * routine and differ only in how a line's width is measured.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.Paint
import android.print.PrintAttributes
import android.print.PrintManager

fun printRestaurantDocument(context: Context, printDocument: RestaurantPrintDocument, paperMm: Int = 80) {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    // MediaSize takes mils: 58 mm is about 2283 and 80 mm about 3150, and any other paperMm falls
    // back to the 80 mm width.
    val width = if (paperMm == 58) 2283 else 3150
    val media = PrintAttributes.MediaSize("receipt_$paperMm", "$paperMm mm receipt", width, receiptPaperHeightMils(printDocument))
    val attributes = PrintAttributes.Builder()
        .setMediaSize(media)
        .setMinMargins(PrintAttributes.Margins(80, 80, 80, 80))
        .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
        .build()
    val name = (if (printDocument.kitchen) "Kitchen Order #" else "Invoice #") + printDocument.orderId
    manager.print(name, RestaurantReceiptPrintAdapter(context, printDocument), attributes)
}

fun receiptPaperHeightMils(receipt: RestaurantPrintDocument): Int {
    val header = if (receipt.kitchen) 185 else 280
    val items = receipt.items.sumOf { 20 + if (it.instructions.isBlank()) 0 else 18 }
    val notes = if (receipt.notes.isBlank()) 0 else 42
    val charges = receipt.charges.size * 15
    val totals = if (receipt.kitchen) 35 else 100
    val points = header + items + notes + charges + totals + 30
    // Points are converted to mils at 72 points per inch, then clamped to 3600–20000. Example: a
    // kitchen order with two items, one with instructions, and no notes or charges gives
    // 185+58+35+30=308 points, which is 4277 mils.
    return ((points / 72f) * 1000).toInt().coerceIn(3600, 20000)
}

internal fun wrapReceiptText(value: String, paint: Paint, width: Float): List<String> =
    wrapReceiptText(value, width) { paint.measureText(it) }

// Word wrap by the given measure: paint widths for the PDF, character counts for thermal text.
internal fun wrapReceiptText(value: String, width: Float, measure: (String) -> Float): List<String> {
    // Whitespace is collapsed first. A single word wider than width stays whole on its own line,
    // and blank input yields one empty line.
    val words = value.replace(Regex("\\s+"), " ").trim().split(' ').filter { it.isNotBlank() }
    if (words.isEmpty()) return listOf("")
    val lines = mutableListOf<String>()
    var line = ""
    words.forEach { word ->
        val candidate = if (line.isBlank()) word else "$line $word"
        if (measure(candidate) <= width) {
            line = candidate
        } else {
            if (line.isNotBlank()) lines += line
            line = word
        }
    }
    if (line.isNotBlank()) lines += line
    return lines
}

fun printBusinessReport(context: Context, report: BusinessReportDocument) {
    val manager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
    val attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
        .setMinMargins(PrintAttributes.Margins(400, 400, 400, 400))
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    manager.print(report.title, BusinessTablePrintAdapter(context, report), attributes)
}
