/*
 * Renders a tabular business report as a landscape A4 PDF through Android's print framework.
 * onLayout converts column weights into widths, wraps every cell with wrapCell and fitText,
 * measures row heights and splits row indices into pages. It stores columnWidths, preparedRows and
 * pages for onWrite, which draws each requested page with drawBusinessPage. Both passes use
 * reportRect on the page content rect, so text measured during layout fits the space it is drawn
 * in.
 */
package com.eltator.waiter

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.pdf.PrintedPdfDocument
import java.io.FileOutputStream

class BusinessTablePrintAdapter(
    private val context: Context,
    private val report: BusinessReportDocument
) : PrintDocumentAdapter() {
    /**
     * Starts as landscape A4. onLayout replaces it with the framework's attributes, and onWrite
     * builds its document from whatever was stored last.
     */
    private var attributes = PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
        .build()
    /**
     * Holds one entry per report row, in the same order, so page ranges and zebra striping can
     * index it by row number.
     */
    private var preparedRows: List<PreparedRow> = emptyList()
    /**
     * Each range is a run of inclusive indices into preparedRows. The single empty default still
     * counts as one page.
     */
    private var pages: List<IntRange> = listOf(IntRange.EMPTY)
    /**
     * Holds one width per report column. Each width is measured across the full report rectangle.
     */
    private var columnWidths: List<Float> = emptyList()
    /**
     * Wraps cells during layout and also draws body text, so the measured and drawn line widths
     * match.
     */
    private val bodyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f
        color = Color.rgb(37, 50, 65)
    }

    private val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 9f
        color = Color.WHITE
        typeface = Typeface.DEFAULT_BOLD
    }

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(196, 205, 215)
        style = Paint.Style.STROKE
        strokeWidth = .6f
    }

    /**
     * These sizes are in PDF points. Each wrapped line adds lineHeight, and rowPadding is added
     * once above and once below a row's lines.
     */
    private val rowPadding = 5f
    private val lineHeight = 12f
    private val tableHeaderHeight = 25f
    /**
     * Reserves room for the shop, title and subtitle block, whose baselines sit 18 to 69 points
     * below the report top.
     */
    private val documentHeaderHeight = 88f
    private val footerHeight = 20f
    /**
     * The content rect is inset twice: 24 points for the drawn frame, then 10 more for the report.
     * The report edges therefore sit 34 points inside the content rect.
     */
    private val safePageMargin = 24f
    private val framePadding = 10f

    /**
     * A content rect spanning 0..842 horizontally yields a frame spanning 24..818.
     */
    private fun framedRect(rect: Rect): RectF {
        return RectF(rect).apply { inset(safePageMargin, safePageMargin) }
    }

    /**
     * Continuing that example, the report area spans 34..808. Layout and drawing both use this
     * area for widths and heights.
     */
    private fun reportRect(rect: Rect): RectF {
        return framedRect(rect).apply { inset(framePadding, framePadding) }
    }

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        attributes = newAttributes
        // This document is opened only to read pageContentRect for the new attributes. No page is
        // started, and it is closed at the end of onLayout.
        val document = PrintedPdfDocument(context, attributes)
        val rect = reportRect(document.pageContentRect)
        // The fallback of 1 avoids dividing by zero with no columns or zero weights; other weights
        // share the whole width. Weights 2, 1, 1 over a 700pt width give 350, 175 and 175.
        val totalWeight = report.columns.sumOf { it.weight.toDouble() }.toFloat().takeIf { it > 0f } ?: 1f
        columnWidths = report.columns.map { rect.width() * (it.weight / totalWeight) }
        // A row shorter than the column list gets empty cells, and values beyond the last column
        // are ignored. A cell wrapped to 3 lines gives a row height of 3 × 12 + 2 × 5 = 46.
        preparedRows = report.rows.map { row ->
            val cells = report.columns.indices.map { index ->
                wrapCell(row.getOrNull(index).orEmpty(), bodyPaint, columnWidths[index] - rowPadding * 2, report.maxCellLines)
            }
            // This falls back to one line only when there are no columns, which gives a row height
            // of 22.
            val lines = cells.maxOfOrNull { it.size } ?: 1
            PreparedRow(cells, lines * lineHeight + rowPadding * 2)
        }
        // If the report rect is 500 points tall, 500 − 88 − 25 − 20 leaves 367 points for rows.
        val bodyHeight = rect.height() - documentHeaderHeight - tableHeaderHeight - footerHeight
        val nextPages = mutableListOf<IntRange>()
        var start = 0
        var consumed = 0f
        // Rows are packed greedily. With 367 points of body and 46-point rows, seven rows use 322
        // points, and the eighth would reach 368, so it starts page 2.
        preparedRows.forEachIndexed { index, row ->
            if (index > start && consumed + row.height > bodyHeight) {
                nextPages += start until index
                start = index
                consumed = 0f
            }
            // A row taller than the body is counted as exactly the body height, so it fills its
            // page by itself. The index > start check already keeps such a row on its own page.
            consumed += row.height.coerceAtMost(bodyHeight)
        }
        // An empty report still produces one page with an empty range, which is drawn as the "No
        // records available" page.
        if (preparedRows.isNotEmpty()) nextPages += start until preparedRows.size else nextPages += IntRange.EMPTY
        pages = nextPages
        document.close()
        // Passing true reports that the content changed, so the framework requests a fresh write.
        callback.onLayoutFinished(
            PrintDocumentInfo.Builder(report.title)
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pages.size)
                .build(),
            true
        )
    }

    override fun onWrite(
        requestedPages: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback
    ) {
        // Pages are started with their layout index, so requested pages keep their numbering in
        // the output.
        val document = PrintedPdfDocument(context, attributes)
        val writtenPages = mutableListOf<PageRange>()
        try {
            pages.forEachIndexed { pageIndex, _ ->
                if (cancellationSignal.isCanceled) {
                    callback.onWriteCancelled()
                    return
                }
                // PageRange bounds are inclusive. Pages outside every requested range are skipped,
                // and each written page is reported as its own single-page range.
                if (requestedPages.none { pageIndex >= it.start && pageIndex <= it.end }) return@forEachIndexed
                val page = document.startPage(pageIndex)
                drawBusinessPage(page.canvas, page.info.contentRect, pageIndex)
                document.finishPage(page)
                writtenPages += PageRange(pageIndex, pageIndex)
            }
            // Output is written only after every requested page is finished. The use block closes
            // the stream even if writing throws.
            FileOutputStream(destination.fileDescriptor).use { document.writeTo(it) }
            callback.onWriteFinished(writtenPages.toTypedArray())
        } catch (exception: Exception) {
            // Any failure while drawing or writing is reported with the exception's message, which
            // can be null.
            callback.onWriteFailed(exception.message)
        } finally {
            document.close()
        }
    }

    /**
     * Moves a vertical cursor down the report area. It draws the document header first, then the
     * column header band, then the rows in pages[pageIndex], and finally the footer at the bottom.
     */
    private fun drawBusinessPage(canvas: Canvas, rect: Rect, pageIndex: Int) {
        val pageFrame = framedRect(rect)
        canvas.drawRect(pageFrame, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(170, 181, 191)
            style = Paint.Style.STROKE
            strokeWidth = 1f
        })
        val page = reportRect(rect)
        val left = page.left
        val right = page.right
        var top = page.top
        val brandPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(24, 86, 108)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
        }
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(22, 32, 44)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
        }
        val smallPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(91, 105, 120)
            textSize = 8.5f
        }

        canvas.drawText(report.shopName, left, top + 18f, brandPaint)
        if (report.shopDetails.isNotBlank()) {
            // Shop details are cut to 55% of the width so they stay clear of the right-aligned
            // generation text.
            canvas.drawText(fitText(report.shopDetails, smallPaint, (right - left) * .55f), left, top + 32f, smallPaint)
        }
        canvas.drawText(report.title, left, top + 55f, titlePaint)
        canvas.drawText(fitText(report.subtitle, smallPaint, right - left), left, top + 69f, smallPaint)
        // Page numbers shown are one-based, so index 0 of 3 reads "Page 1 of 3". The line is
        // right-aligned by subtracting its measured width.
        val generated = "Generated ${report.generatedAt}  ·  Page ${pageIndex + 1} of ${pages.size}"
        canvas.drawText(generated, right - smallPaint.measureText(generated), top + 18f, smallPaint)
        if (report.summary.isNotEmpty()) {
            val summaryText = report.summary.joinToString("    ") { "${it.first}: ${it.second}" }
            val boldSmall = Paint(smallPaint).apply {
                color = Color.rgb(24, 86, 108)
                typeface = Typeface.DEFAULT_BOLD
            }
            // The joined summary pairs are cut to 42% of the width and right-aligned on the
            // title's baseline.
            canvas.drawText(fitText(summaryText, boldSmall, (right - left) * .42f), right - boldSmall.measureText(fitText(summaryText, boldSmall, (right - left) * .42f)), top + 55f, boldSmall)
        }

        top += documentHeaderHeight
        val headerBackground = Paint().apply {
            color = Color.rgb(35, 66, 82)
            style = Paint.Style.FILL
        }
        canvas.drawRect(left, top, right, top + tableHeaderHeight, headerBackground)
        var x = left
        // Column x positions accumulate the stored widths. Numeric titles end rowPadding before
        // the column's right edge, and all other titles start rowPadding after its left edge.
        report.columns.forEachIndexed { index, column ->
            val width = columnWidths[index]
            val title = fitText(column.title, headerPaint, width - rowPadding * 2)
            val drawX = if (column.numeric) x + width - rowPadding - headerPaint.measureText(title) else x + rowPadding
            canvas.drawText(title, drawX, top + 16f, headerPaint)
            canvas.drawLine(x, top, x, top + tableHeaderHeight, linePaint)
            x += width
        }
        // Closes the header band with its right border, because the loop draws only each column's
        // left line.
        canvas.drawLine(right, top, right, top + tableHeaderHeight, linePaint)
        top += tableHeaderHeight

        val pageRows = pages[pageIndex]
        if (pageRows.isEmpty()) {
            canvas.drawText("No records available", left + rowPadding, top + 18f, bodyPaint)
        } else {
            pageRows.forEach { rowIndex ->
                val row = preparedRows[rowIndex]
                // Shading follows the row's position in the whole report, not on the page, so the
                // stripe pattern continues across page breaks.
                if (rowIndex % 2 == 1) {
                    val zebra = Paint().apply {
                        color = Color.rgb(244, 247, 249)
                    }
                    canvas.drawRect(left, top, right, top + row.height, zebra)
                }
                x = left
                row.cells.forEachIndexed { columnIndex, lines ->
                    val width = columnWidths[columnIndex]
                    lines.forEachIndexed { lineIndex, line ->
                        val drawX = if (report.columns[columnIndex].numeric) {
                            x + width - rowPadding - bodyPaint.measureText(line)
                        } else {
                            x + rowPadding
                        }
                        // The first line's baseline sits rowPadding + 9 below the row top, and
                        // each later line is 12 lower. The second line's baseline is therefore top
                        // + 26.
                        canvas.drawText(line, drawX, top + rowPadding + 9f + lineIndex * lineHeight, bodyPaint)
                    }
                    canvas.drawLine(x, top, x, top + row.height, linePaint)
                    x += width
                }
                canvas.drawLine(right, top, right, top + row.height, linePaint)
                canvas.drawLine(left, top + row.height, right, top + row.height, linePaint)
                top += row.height
            }
        }

        // The record count covers the whole report, not just this page. The footer is drawn inside
        // the space reserved by footerHeight.
        val footer = "Sample Dining Suite · ${report.rows.size} record${if (report.rows.size == 1) "" else "s"}"
        canvas.drawText(footer, left, page.bottom - 5f, smallPaint)
    }

    /**
     * Collapses all whitespace and then wraps greedily word by word. Blank input returns a single
     * empty line, so every cell still has one line to draw. If "Table 12" fits the width but
     * "Table 12 terrace" does not, the result is "Table 12" followed by "terrace".
     */
    private fun wrapCell(value: String, paint: Paint, width: Float, maxLines: Int): List<String> {
        val words = value.replace(Regex("\\s+"), " ").trim().split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var line = ""
        for (word in words) {
            val candidate = if (line.isBlank()) word else "$line $word"
            if (paint.measureText(candidate) <= width) {
                line = candidate
            } else {
                if (line.isNotBlank()) lines += line
                // A single word wider than the cell is cut with fitText instead of spilling onto
                // further lines.
                line = if (paint.measureText(word) <= width) word else fitText(word, paint, width)
                // The loop stops once maxLines - 1 lines are complete; the pending line becomes
                // the last visible one. With one line allowed, it stops at the first complete line.
                if (lines.size >= maxLines - 1) break
            }
        }
        // The pending line is kept only while the line limit has room for it.
        if (lines.size < maxLines && line.isNotBlank()) lines += line
        // Mark truncated cells with an ellipsis on the last visible line.
        if (words.joinToString(" ") != lines.joinToString(" ") && lines.isNotEmpty()) {
            lines[lines.lastIndex] = fitText(lines.last() + "…", paint, width)
        }
        // Caps the result in case the ellipsis step left more lines than allowed.
        return lines.take(maxLines)
    }

    /**
     * Returns the text unchanged when it fits. Otherwise breakText counts the leading characters
     * that fit in the width minus the ellipsis's width, with that space floored at 1 point. At
     * least one character is always kept before the "…".
     */
    private fun fitText(value: String, paint: Paint, width: Float): String {
        if (paint.measureText(value) <= width) return value
        val count = paint.breakText(value, true, (width - paint.measureText("…")).coerceAtLeast(1f), null).coerceAtLeast(1)
        return value.take(count) + "…"
    }

    /**
     * cells holds one list of wrapped lines per column. height is the value used both for
     * pagination and for advancing the cursor while drawing.
     */
    private data class PreparedRow(
        val cells: List<List<String>>,
        val height: Float
    )
}
