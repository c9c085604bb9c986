/*
 * Renders one restaurant order, either as a kitchen ticket or as a customer invoice, into PDF
 * pages for the Android print framework. onLayout runs the shared draw routine on throwaway
 * canvases only to count the page breaks. onWrite runs the same routine again and starts real PDF
 * pages only for the requested page indexes. draw makes one top-to-bottom pass with a y cursor and
 * asks its nextPage callback for a new canvas whenever a block will not fit. The attributes and
 * pageCount fields carry the layout result from onLayout into onWrite, so both passes must use the
 * same page geometry.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream
import java.io.IOException
import java.security.NoSuchAlgorithmException
import kotlin.math.max

internal class RestaurantReceiptPrintAdapter(
    private val context: Context,
    private val receipt: RestaurantPrintDocument,
) : PrintDocumentAdapter() {
    /**
     * These A4 defaults matter only if onWrite runs before any onLayout, because onLayout
     * overwrites them.
     */
    private var attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build()
    /**
     * Set by the last layout pass, and used by onWrite to build the list of written pages, so it
     * must equal the number of pages draw produces with the stored attributes.
     */
    private var pageCount = 1
    private val regular = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        textSize = 9.6f
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL)
    }
    /**
     * Each derived paint copies regular or bold and changes only its size or typeface, so all text
     * shares the same colour and anti-aliasing.
     */
    private val small = Paint(regular).apply { textSize = 8.2f }
    private val bold = Paint(regular).apply { typeface = Typeface.DEFAULT_BOLD }
    private val heading = Paint(bold).apply { textSize = 15f }
    private val totalPaint = Paint(bold).apply { textSize = 13.5f }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK; strokeWidth = .8f; style = Paint.Style.STROKE
    }

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled(); return
        }
        // Stored so that onWrite breaks pages at the same content rect that was counted here.
        attributes = newAttributes
        val pdf = PrintedPdfDocument(context, newAttributes)
        try {
            // The count is reset because the lambda adds one for each break, so content needing
            // two page breaks reports 3 pages.
            pageCount = 1
            // Dry run on throwaway canvases, only to count the pages
            draw(Canvas(), RectF(pdf.pageContentRect)) {
                pageCount++
                Canvas()
            }
            val info = PrintDocumentInfo.Builder(
                if (receipt.kitchen) "Kitchen order" else "Invoice"
            )
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build()
            // The layout is always reported as changed, so the framework does not reuse an earlier
            // result.
            callback.onLayoutFinished(info, true)
        } catch (e: Exception) {
            // Any exception thrown by the dry run, such as one from the logo lookup, fails the
            // layout with its message.
            callback.onLayoutFailed(e.message)
        } finally {
            pdf.close()
        }
    }

    override fun onWrite(
        pages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onWriteCancelled(); return
        }
        val pdf = PrintedPdfDocument(context, attributes)
        var index = 0
        var usedPage: PdfDocument.Page? = null

        // Pages outside the requested ranges are drawn onto a throwaway canvas
        fun startDrawingPage(): Canvas {
            // Cancellation is checked at each page break. The exception leaves draw and is
            // reported through onWriteCancelled below.
            if (cancellationSignal.isCanceled) throw OperationCanceledException()
            // PageRange ends are inclusive, so with a requested range 0..0 a page at index 1 is
            // drawn on a throwaway Canvas and never added to the PDF.
            usedPage = if (pages.any { index in it.start..it.end }) pdf.startPage(index) else null
            return usedPage?.canvas ?: Canvas()
        }

        try {
            // At each break the current real page, if any, is finished before the index moves on,
            // so at most one PDF page is open at a time.
            draw(startDrawingPage(), RectF(pdf.pageContentRect)) {
                usedPage?.let(pdf::finishPage)
                usedPage = null
                index++
                startDrawingPage()
            }
            // The last page never triggers nextPage, so it has to be finished here before writing.
            usedPage?.let(pdf::finishPage)
            FileOutputStream(destination.fileDescriptor).use(pdf::writeTo)
            // Reports, as single-page ranges, every laid-out index that falls inside some
            // requested range.
            callback.onWriteFinished(
                (0 until pageCount)
                    .filter { pg -> pages.any { pg in it.start..it.end } }
                    .map { PageRange(it, it) }.toTypedArray()
            )
        } catch (e: OperationCanceledException) {
            // This catch comes before the general Exception catch, so a cancellation raised at a
            // page break is reported as cancelled rather than failed.
            callback.onWriteCancelled()
        } catch (e: Exception) {
            callback.onWriteFailed(e.message)
        } finally {
            pdf.close()
        }
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    private fun draw(initialCanvas: Canvas, page: RectF, nextPage: () -> Canvas) {
        var canvas = initialCanvas
        // The frame is inset 4 horizontally and 8 vertically. The first baseline starts 10 below
        // its top, and later pages start 18 below it.
        val frame = RectF(page).apply { inset(4f, 8f) }
        val left = frame.left + 1f
        val right = frame.right - 3f
        val width = right - left
        var y = frame.top + 10f

        // This only checks for room and never draws anything. A block taller than the whole frame
        // still starts at the top of the new page.
        fun breakPage(height: Float) {
            if (y + height <= frame.bottom) return
            canvas = nextPage()
            y = frame.top + 18f
        }

        fun centered(value: String, paint: Paint) {
            // y is a text baseline. The room checked includes the descent, while y advances by
            // textSize + 3.
            breakPage(paint.descent() + paint.textSize + 3f)
            canvas.drawText(
                value, left + (width - paint.measureText(value)) / 2f,
                y, paint
            )
            y += paint.textSize + 3f
        }

        // Each wrapped line is centred and checked for room on its own, so a long name can
        // continue on the next page.
        fun centeredWrapped(value: String, paint: Paint) =
            wrapReceiptText(value, paint, width).forEach { centered(it, paint) }

        fun divider(gap: Float = 6f) {
            // This asks for gap/2 + 30 of room but advances y by only gap/2 + 13, so a divider
            // moves to the next page unless a little content can follow it.
            breakPage(gap / 2f + 30f)
            y += gap / 2f
            canvas.drawLine(left, y, right, y, linePaint)
            y += 13f
        }
        // The value is right-aligned by measuring its width with the same paint.
        fun row(label: String, value: String, paint: Paint = regular) {
            breakPage(paint.textSize + 4f)
            canvas.drawText(label, left, y, paint)
            canvas.drawText(value, right - paint.measureText(value), y, paint)
            y += paint.textSize + 4f
        }
        fun paragraph(
            value: String, paint: Paint,
            maxWidth: Float, indent: Float = 0f
        ) {
            wrapReceiptText(value, paint, maxWidth).forEach {
                breakPage(paint.textSize + 3f)
                canvas.drawText(it, left + indent, y, paint)
                y += paint.textSize + 3f
            }
        }
        if (receipt.kitchen) {
            centered("=== KITCHEN ORDER ===", Paint(heading).apply { textSize = 14f })
            divider(8f)
            val title = if (receipt.tableNumber == "Takeaway") {
                "TAKEAWAY"
            } else {
                "TABLE ${receipt.tableNumber}"
            }
            centered(title, Paint(heading).apply { textSize = 21f })
        } else {
            val logo = RestaurantImageCache.cachedFile(context, receipt.logoUrl)
                ?.let { BitmapFactory.decodeFile(it.path) }
            if (logo != null) {
                val maxW = 70f
                val maxH = 38f
                // Scale is the smaller of the two ratios, so the aspect ratio is kept and small
                // images are enlarged. A 140×38 logo gets min(0.5, 1) = 0.5 and draws at 70×19.
                val scale = minOf(maxW / logo.width, maxH / logo.height)
                val dw = logo.width * scale
                val dh = logo.height * scale
                canvas.drawBitmap(
                    logo, null,
                    RectF(
                        left + (width - dw) / 2f,
                        y, left + (width + dw) / 2f, y + dh,
                    ), null
                )
                // ascent() is negative, so subtracting it moves the next baseline down by the
                // heading's ascent and keeps the shop name clear of the logo.
                y += dh + 8f - heading.ascent()
            }
            centeredWrapped(
                receipt.shopName.uppercase(),
                heading
            )
            if (receipt.shopAddress.isNotBlank()) {
                centeredWrapped(
                    receipt.shopAddress,
                    small
                )
            }
            if (receipt.shopPhone.isNotBlank()) {
                centered("Tel: ${receipt.shopPhone}", small)
            }
            y += 4f
            centered("INVOICE", Paint(bold).apply { textSize = 11f })
        }
        divider()
        row("Order", "#${receipt.orderId}", bold)
        row(if (receipt.tableNumber == "Takeaway") "Service" else "Table", receipt.tableNumber, bold)
        if (receipt.waiterName.isNotBlank()) row("Waiter", receipt.waiterName)
        row("Date", receipt.createdAt)
        divider()

        if (!receipt.kitchen) {
            // The total column is min(86, 36% of width) wide, with the 34-wide quantity column
            // just left of it. At width 200 that gives priceW = 72 and qtyLeft = right − 106.
            val qtyW = 34f
            val priceW = minOf(86f, width * .36f)
            val qtyEnd = right - priceW
            val qtyLeft = qtyEnd - qtyW
            val headP = Paint(bold).apply { textSize = 8.5f }
            breakPage(32f)
            canvas.drawText("ITEM", left, y, headP)
            canvas.drawText(
                "QTY",
                qtyLeft + (qtyW - headP.measureText("QTY")) / 2f,
                y, headP
            )
            canvas.drawText("TOTAL", right - headP.measureText("TOTAL"), y, headP)
            y += 5f
            canvas.drawLine(left, y, right, y, linePaint); y += 13f
            receipt.items.forEach { item ->
                val namePaint = Paint(regular).apply { textSize = 9f }
                // Names wrap into the space left of the quantity column, less a 6 gap.
                val lines = wrapReceiptText(item.name, namePaint, qtyLeft - left - 6f)
                breakPage(maxOf(20f, lines.size * 12f + 3f))
                lines.forEachIndexed { index, line ->
                    canvas.drawText(
                        line, left,
                        y + index * 12f, namePaint
                    )
                }
                val qtyPaint = Paint(bold).apply { textSize = 13f }
                // The quantity font is shrunk proportionally to fit 30 units. A measured width of
                // 45 scales the 13f size by 30/45.
                if (qtyPaint.measureText(item.quantity) > qtyW - 4f) {
                    qtyPaint.textSize *= (qtyW - 4f) / qtyPaint.measureText(item.quantity)
                }
                canvas.drawText(
                    item.quantity,
                    qtyLeft + (qtyW - qtyPaint.measureText(item.quantity)) / 2f,
                    y, qtyPaint
                )
                val amount = receipt.money(item.subtotal)
                canvas.drawText(amount, right - regular.measureText(amount), y, regular)
                y += maxOf(20f, lines.size * 12f + 3f)
                if (item.instructions.isNotBlank()) {
                    paragraph(
                        "* ${item.instructions}",
                        small, width - 8f, 8f
                    )
                }
            }
        } else {
            breakPage(30f)
            canvas.drawText(
                "ITEMS TO PREPARE", left, y, bold
            ); y += 13f
            receipt.items.forEach { item ->
                val nameLines =
                    wrapReceiptText(item.name, Paint(bold).apply { textSize = 10f }, width - 40f)
                // Kitchen rows put "qty ×" in the first 40 units and the name after it. The row
                // height is max(22, lines × 13 + 4).
                breakPage(max(22f, nameLines.size * 13f + 4f))
                val qtyPaint = Paint(bold).apply { textSize = 14f }
                val qty = "${item.quantity} ×"
                // The same proportional shrink as the invoice quantity, but capped at 36 units.
                if (qtyPaint.measureText(qty) > 36f) {
                    qtyPaint.textSize *= 36f / qtyPaint.measureText(qty)
                }
                canvas.drawText(qty, left, y, qtyPaint)
                nameLines.forEachIndexed { i, line ->
                    canvas.drawText(
                        line, left + 40f,
                        y + i * 13f, Paint(bold).apply { textSize = 10f }
                    )
                }
                y += max(22f, nameLines.size * 13f + 4f)
                if (item.instructions.isNotBlank()) {
                    paragraph(
                        "*** ${item.instructions} ***",
                        Paint(bold).apply { textSize = 8.5f }, width - 10f, 10f
                    )
                }
            }
        }

        if (receipt.notes.isNotBlank()) {
            divider()
            // The label is drawn without its own room check. The divider just before it has
            // already required room.
            canvas.drawText(
                if (receipt.kitchen) "ORDER NOTES" else "NOTES",
                left, y, bold
            )
            y += 12f
            paragraph(
                receipt.notes.trim(),
                if (receipt.kitchen) bold else regular, width
            )
        }

        if (receipt.kitchen) {
            divider()
            centered(
                "END OF KITCHEN ORDER",
                bold
            )
        } else {
            if (receipt.charges.isNotEmpty()) {
                divider()
                canvas.drawText("ADDITIONAL CHARGES", left, y, bold)
                y += 12f
                receipt.charges.forEach { row(it.name, receipt.money(it.amount)) }
            }
            // Reserves room so the totals block normally stays on one page, because the rules and
            // grand total drawn directly below skip their own room checks.
            breakPage(115f); divider()
            row("Subtotal", receipt.money(receipt.subtotal))
            row("Tax (${receipt.taxRate.stripTrailingZeros().toPlainString()}%)", receipt.money(receipt.tax))
            y += 3f; canvas.drawLine(left, y, right, y, linePaint); y += 17f
            val total = receipt.money(receipt.total)
            val totalP = Paint(totalPaint)
            val combined =
                totalP.measureText("GRAND TOTAL") + totalP.measureText(total) + 12f
            // combined includes a 12 gap between label and amount. If it exceeds width, the font
            // scales by width / combined so both fit on one line.
            if (combined > width) totalP.textSize *= width / combined
            canvas.drawText("GRAND TOTAL", left, y, totalP)
            canvas.drawText(total, right - totalP.measureText(total), y, totalP)
            y += 8f; canvas.drawLine(left, y, right, y, linePaint); y += 18f
            centeredWrapped(
                "THANK YOU! PLEASE COME AGAIN.",
                bold
            )
            y += 5f
            // A short closing rule spans the middle 40% of the width, inset 30% on each side.
            canvas.drawLine(left + width * .3f, y, right - width * .3f, y, linePaint)
        }
    }
}
