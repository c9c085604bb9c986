/*
 * Data for a tabular business report: shop header, columns, rows of string cells and optional
 * summary pairs. It also carries a local time stamp taken when the object is built.
 */
package com.eltator.waiter

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

data class BusinessReportDocument(
    val shopName: String,
    val shopDetails: String,
    val title: String,
    val subtitle: String,
    val columns: List<BusinessReportColumn>,
    val rows: List<List<String>>,
    val summary: List<Pair<String, String>> = emptyList(),
    val generatedAt: String = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd MMM yyyy · HH:mm")),
    val maxCellLines: Int = 4
)
