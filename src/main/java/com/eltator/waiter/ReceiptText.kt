/*
 * Turns an order JSON object and optional shop settings into a printable receipt or kitchen
 * ticket. Amounts are computed with BigDecimal in sequence: item total, then charges with the
 * discount, then the taxable amount, then tax and the final total. Order fields take precedence
 * over settings, which supply shop details and a fallback tax rate.
 */
package com.eltator.waiter

import com.google.gson.JsonObject
import java.math.BigDecimal
import java.math.RoundingMode
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

fun receiptDocument(order: JsonObject, settings: JsonObject? = null, kitchen: Boolean = false): RestaurantPrintDocument {
    fun charge(name: String, amount: String) = RestaurantPrintCharge(name, amount.toBigDecimalOrNull() ?: BigDecimal.ZERO)
    // An order rate wins over the settings rate, and a value that fails to parse at both levels
    // gives zero.
    val taxRate = order.text("taxRate").toBigDecimalOrNull()
        ?: settings?.text("taxRate")?.toBigDecimalOrNull()
        ?: BigDecimal.ZERO
    // Keeps the percentage within 0 to 100, so 150 becomes 100 and -5 becomes 0.
    val clampedTaxRate = taxRate.coerceIn(BigDecimal.ZERO, BigDecimal(100))
    // Reads orderItems and falls back to items; with neither array the list is empty.
    val items = (order.getAsJsonArray("orderItems") ?: order.getAsJsonArray("items"))
        ?.map { item ->
            val itemObj = item.asJsonObject
            // Only an isFoc value of exactly "true" adds the FOC suffix.
            RestaurantPrintItem(
                quantity = itemObj.text("quantity"),
                name = itemObj.text("menuItemName") + if (itemObj.text("isFoc") == "true") " \u00b7 FOC" else "",
                subtotal = itemObj.text("subtotal").toBigDecimalOrNull() ?: BigDecimal.ZERO,
                instructions = itemObj.text("specialInstructions")
            )
        }.orEmpty()
    // With no items, the stored totalAmount stands in as the subtotal.
    val itemTotal = if (items.isNotEmpty()) items.fold(BigDecimal.ZERO) { total, item -> total + item.subtotal } else order.text("totalAmount").toBigDecimalOrNull() ?: BigDecimal.ZERO
    val additionalCharges = order.getAsJsonArray("expenses")?.map { expense ->
        val expenseObj = expense.asJsonObject
        charge(expenseObj.text("description"), expenseObj.text("amount"))
    }.orEmpty()
    val discountPercent = order.text("discountPercent").toBigDecimalOrNull() ?: BigDecimal.ZERO
    // The discount applies to the item total only, so 40.00 at 12.5 percent gives 5.00.
    val discountAmount = itemTotal.multiply(discountPercent).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)
    // Kitchen tickets get no charges. Otherwise expenses come first, then the fixed fees and the
    // negated discount, and zero amounts are dropped.
    val charges = if (kitchen) emptyList() else (additionalCharges + listOf(
        charge("Table charge", order.text("tableCharge")),
        charge("Service charge", order.text("serviceCharge")),
        charge("Delivery fee", order.text("deliveryFee")),
        RestaurantPrintCharge("Discount (${order.text("discountPercent").takeIf(String::isNotBlank) ?: "0"}%)", discountAmount.negate())
    )).filter { it.amount.signum() != 0 }
    // Charges are added with the discount already negative, and the result is floored at zero.
    val taxableAmount = (itemTotal + charges.fold(BigDecimal.ZERO) { total, item -> total + item.amount }).max(BigDecimal.ZERO)
    // For example, 35.00 at 8 percent gives 2.80.
    val calculatedTax = taxableAmount.multiply(clampedTaxRate).divide(BigDecimal(100)).setScale(2, RoundingMode.HALF_UP)
    // Completed orders keep a stored totalAmount that parses; all others use the taxable amount
    // plus tax.
    val finalTotal = order.text("totalAmount").toBigDecimalOrNull()?.takeIf { order.text("status") == "Completed" } ?: taxableAmount + calculatedTax
    val formatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
    val rawDate = order.text("createdAt")
    // Offset timestamps first, then local timestamps taken as UTC, else the current time
    val date = runCatching {
        OffsetDateTime.parse(rawDate).atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.recoverCatching {
        LocalDateTime.parse(rawDate).atOffset(ZoneOffset.UTC).atZoneSameInstant(ZoneId.systemDefault()).format(formatter)
    }.getOrElse { LocalDateTime.now().format(formatter) }
    // Blank shop names, order ids and waiter names fall back to a default or an alternate field,
    // and takeaway orders print Takeaway.
    return RestaurantPrintDocument(
        kitchen = kitchen,
        shopName = settings?.text("shopName")?.takeIf(String::isNotBlank) ?: "Restaurant",
        shopAddress = settings?.text("shopAddress").orEmpty(),
        shopPhone = settings?.text("shopPhone").orEmpty(),
        logoUrl = settings?.text("logoUrl").orEmpty(),
        currencySymbol = settings?.text("currencySymbol").orEmpty(),
        orderId = order.text("orderId").takeIf(String::isNotBlank) ?: order.text("id"),
        tableNumber = if (order.text("isTakeaway") == "true") "Takeaway" else order.text("tableNumber"),
        waiterName = order.text("waiterName").takeIf(String::isNotBlank) ?: order.text("staffName"),
        createdAt = date,
        items = items,
        charges = charges,
        subtotal = itemTotal,
        taxRate = clampedTaxRate,
        tax = calculatedTax,
        total = finalTotal,
        notes = order.text("notes")
    )
}

/**
 * Renders the result of receiptDocument as thermal text.
 */
fun receiptText(order: JsonObject, settings: JsonObject? = null, kitchen: Boolean = false): String = receiptDocument(order, settings, kitchen).thermalText()
