/*
 * Turns the dashboard record's sold-menu section into a printable table document and exports that
 * document as CSV text. soldMenuReport throws an error when the section is absent. soldMenuCsv
 * writes shop, title and subtitle as the first row, then the headers and the rows, passing every
 * cell through soldMenuCsvCell.
 */
package com.eltator.waiter

import com.google.gson.JsonObject
import java.math.BigDecimal

fun soldMenuReport(record: JsonObject, settings: JsonObject?): BusinessReportDocument {
    val report = record.get("soldMenuReport")?.takeIf { it.isJsonObject }?.asJsonObject
        ?: error("Update the API and refresh the dashboard to export sold menu details.")
    // Widths apply by column index, and columns past the seventh get 1f. The third column argument
    // is true from index 3 on.
    val widths = listOf(0.65f, 2.8f, 1.2f, 0.7f, 1.1f, 0.6f, 1.2f)
    return BusinessReportDocument(
        shopName = settings?.text("shopName").orEmpty().ifBlank { "Restaurant" },
        shopDetails = settings?.text("shopAddress").orEmpty(),
        title = "Sold menu",
        subtitle = "${report.text("date")} · ${settings?.text("currencySymbol").orEmpty()}",
        columns = report.getAsJsonArray("columns").mapIndexed { index, value ->
            BusinessReportColumn(value.asString, widths.getOrElse(index) { 1f }, index >= 3)
        },
        rows = report.getAsJsonArray("rows")
            .map { row -> row.asJsonArray.map { cell -> cell.asString } },
        maxCellLines = 12
    )
}

// Cells a spreadsheet would read as a formula get a leading quote; plain negative numbers stay as they are.
private fun soldMenuCsvCell(value: String): String {
    val formulaTry = value.trimStart()
    val unsafe = formulaTry.startsWith("=") || formulaTry.startsWith("+") || formulaTry.startsWith("@") ||
        formulaTry.startsWith("-") && runCatching { BigDecimal(formulaTry) }.isFailure
    // Example: "-5" stays as it is, but "-x" becomes "'-x". Embedded quotes are doubled.
    return "\"${(if (unsafe) "'$value" else value).replace("\"", "\"\"")}\""
}

fun soldMenuCsv(report: BusinessReportDocument): String {
    val rows = listOf(listOf(report.shopName, report.title, report.subtitle), report.columns.map { it.title }) + report.rows
    // Starts with a byte-order mark and joins rows with CRLF.
    return "\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(",", transform = ::soldMenuCsvCell) }
}
