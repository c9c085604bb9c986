/*
 * Column of a business report: title, relative width weight, numeric flag.
 */
package com.eltator.waiter

data class BusinessReportColumn(
    val title: String,
    val weight: Float = 1f,
    val numeric: Boolean = false
)
