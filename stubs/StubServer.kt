// Stands in for the restaurant's REST server (https://restaurant-api.example), which can't be had here.
// A small working replacement on the JDK's HttpServer, bound to 127.0.0.1, its data kept in memory and
// seeded afresh from seed.json at every start.
//
// Start:  StubServer.start(port = 0) -> server.port, server.baseAddress ("http://127.0.0.1:PORT"), server.stop()
//         main(args): port from args[0] (default 8080); main class stubs.StubServerKt.
//
// Every path is "/api/..." (also served without "api/") with the shop in the X-Shop-Id header. Errors answer {"message": "..."}:
// 400 bad input, 401 no/invalid token or wrong PIN, 403 inactive account, 404 unknown shop/path/record,
// 409 a rule forbids it (e.g. deleting an occupied table or a floor with tables, changing a paid order).
//   GET  auth/accounts                 no token; the shop's staff [{id, fullName, role, isActive, phone, email}]
//   POST auth/login {staffId, pinCode} no token; the staff member plus "accessToken" (send as "Authorization: Bearer")
//   GET  /uploads/NAME                 no token; an uploaded image
// All else needs the token:
//   GET/POST menuitems|tables|floors|categories|counters|reservations|inventory|shopexpenses|staffs,
//   GET/PUT/DELETE NAME/{id}. Bodies may send numbers and booleans as text. A PUT changes only the fields sent.
//   List query parameters (each optional):
//     search=TEXT         rows with any value (nested ones too) containing TEXT, any case
//     date=YYYY-MM-DD     business date: orders by createdAt, shopexpenses by expenseDate, reservations by
//                         reservationDate; with utcOffsetMinutes=N (default 0) for the local day of orders
//     categoryId=ID, floorId=ID, tableId=ID, status=S ("All" = any), available=true|false (menu isAvailable)
//     page=P (from 1) & pageSize=S (default 20): the answer becomes {"items":[...],"totalCount":N,"page":P,"pageSize":S};
//                         without page it is a plain array (what Api.menu() and rows() read).
//   Records: menuitems + categoryName, counterName, ingredients [{inventoryItemId, inventoryItemName, quantity, unit}]
//            (PUT with "ingredients" sets the recipe); tables + floorName, activeOrderCount; floors + tables [...];
//            reservations + tableNumber; staffs never show the PIN ("pinCode" in a body sets it, blank keeps it).
//            inventory with showOnMenu=true keeps a menu item of its own (isInstantFood, one unit per serving).
//   GET settings -> {id, shopName, shopAddress, shopPhone, logoUrl, currencySymbol, language, taxRate, autoApproveRequests}
//   PUT settings (the fields to change); PUT settings/auto-approve {"enabled": bool} sets autoApproveRequests.
//   Orders {id, tableId, tableNumber, isTakeaway, waiterId, waiterName, status, notes, createdAt, updatedAt, paidAt,
//          orderItems [{id, menuItemId, menuItemName, quantity, unitPrice, subtotal, isFoc, specialInstructions,
//          counterId, inventoryCost}], expenses [{id, description, amount}], tableCharge, serviceCharge, deliveryFee,
//          discountPercent, taxRate, discountAmount, taxAmount, inventoryCost, totalAmount}
//          totalAmount = (items - discount% of items + expenses + charges) * (1 + taxRate%); FOC lines cost 0.
//   GET  orders (list params above), orders/active (not Completed/Cancelled), orders/{id}
//   POST orders {tableId, isTakeaway, waiterId, notes, checkout {tableCharge, serviceCharge, deliveryFee, discount,
//          takeawayTaxRate}, orderItems [{menuItemId, quantity, isFoc, specialInstructions}]}: priced from the menu,
//          table set Occupied, status Pending, or InProgress when autoApproveRequests is on.
//   PUT  orders/{id}/table {tableId}; PUT orders/{id}/status {status: Pending|InProgress|Ready|Served|CheckoutRequested}
//   POST orders/{id}/items {menuItemId, quantity, specialInstructions}; PUT|DELETE orders/{id}/items/{itemId}
//   POST orders/{id}/expenses {description, amount}; DELETE orders/{id}/expenses/{expenseId}
//   DELETE orders/{id}: cancels it (status Cancelled, cancelledAt, cancelledByStaffId, cancellationReason).
//   POST orders/{id}/checkout {tableCharge, serviceCharge, deliveryFee, discountPercent, taxRate} -> the paid order:
//          paidAt set, inventory deducted by recipe (inventoryCost recorded). A CheckoutRequested table order stays
//          InProgress on its (still Occupied) table; any other becomes Completed and frees its table.
//   POST tables/{id}/release-paid: every active order of the table must be paid; they become Completed and the
//          table Available. Answers the table.
//   GET  notifications -> [{id (notification id), type "NewOrder"|"Checkout", orderId, ...the order's fields}]
//          for orders Pending (new) or CheckoutRequested. POST notifications/{id}/approve moves a new order to
//          InProgress (a checkout request answers 409: it is approved through orders/{orderId}/checkout).
//   GET  orders/dashboard?date=&utcOffsetMinutes= -> one object: date, utcOffsetMinutes, totalActiveOrders,
//          pendingOrders, inProgressOrders, totalOrdersToday, completedOrdersToday (paid that day), availableTables,
//          occupiedTables, totalTables, dailyRevenue, dailyExpenses, dailyInventoryCost, dailyProfit,
//          todaySoldMenuTotal, todaySoldMenuItems [{menuItemId, menuItemName, counterName, quantity, focQuantity,
//          unitPrice, total}], todayCounterTotals [{counterId, counterName, usageType, counterType {color}, total,
//          sipsCount}], recentOrders [orders], soldMenuReport {date, columns [7 titles], rows [[7 texts]]},
//          settings {the shop's settings, for the export header}.
//   GET  reports/NAME?days=N (default 7)&date=END (default today)&utcOffsetMinutes= -> an array, from paid orders:
//          sales-summary [{date, orderCount, totalAmount, expenses, inventoryCost, profit}] per day in the last N days;
//          top-items (all time) and daily-menu-totals (paid on date) [{menuItemId, itemName, quantity, revenue,
//          inventoryCost, profit}] most sold first; waiter-kpis [{waiterId, waiterName, ordersServed, tablesServed,
//          revenue}] over the last N days.
//   POST images/upload (multipart, part "file") -> {"imageUrl": "/uploads/N.ext"}
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private val shops: Map<String, Shop> = JsonParser.parseString(
        StubServer::class.java.getResource("/seed.json")!!.readText()
    ).asJsonObject.getAsJsonObject("shops").entrySet().associate { it.key to Shop(it.value.asJsonObject) }
    private val tokens = HashMap<String, Pair<String, String>>()
    private val images = HashMap<String, Pair<ByteArray, String>>()

    val port: Int get() = http.address.port
    val baseAddress: String get() = "http://127.0.0.1:$port"

    fun stop() {
        http.stop(0)
        pool.shutdownNow()
    }

    companion object {
        fun start(port: Int = 0): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
            val pool = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
            val server = StubServer(http, pool)
            http.createContext("/") { server.handle(it) }
            http.executor = pool
            http.start()
            return server
        }
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json; charset=utf-8"
        val bytes = try {
            val path = exchange.requestURI.path
            val image = if (exchange.requestMethod == "GET" && path.startsWith("/uploads/")) {
                synchronized(this) { images[path] } ?: fail(404, "Image not found.")
            } else null
            if (image != null) {
                type = image.second
                image.first
            } else {
                val input = exchange.requestBody.readBytes()
                gson.toJson(synchronized(this) { answer(exchange, path, input) }).toByteArray()
            }
        } catch (e: ApiError) {
            status = e.status
            error(e.message)
        } catch (e: Exception) {
            status = if (e is JsonParseException || e is IllegalStateException || e is NumberFormatException ||
                e is ClassCastException || e is UnsupportedOperationException) 400 else 500
            error(if (status == 400) "The request is not valid: ${e.message}" else "Server error: $e")
        }
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun error(message: String?) = gson.toJson(mapOf("message" to (message ?: "Request failed."))).toByteArray()

    private fun answer(exchange: HttpExchange, path: String, input: ByteArray): JsonElement {
        // dashboardPath() in the app gives "orders/dashboard?..." without "api/", so both forms are served.
        val route = path.split('/').filter { it.isNotEmpty() }.let { if (it.firstOrNull() == "api") it.drop(1) else it }
        val method = exchange.requestMethod
        val shopId = exchange.requestHeaders.getFirst("X-Shop-Id").orEmpty().trim()
        val shop = shops[shopId] ?: fail(404, if (shopId.isEmpty()) "Enter a shop id." else "Shop \"$shopId\" was not found.")
        if (route == listOf("auth", "accounts") && method == "GET") return array(shop.all("staffs").map { shop.view("staffs", it) })
        val contentType = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        val body = if (contentType.startsWith("multipart/")) JsonObject() else
            JsonParser.parseString(String(input).ifBlank { "{}" }).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }
        if (route == listOf("auth", "login") && method == "POST") return login(shop, shopId, body)
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val me = tokens[token]?.takeIf { it.first == shopId }?.let { shop.find("staffs", it.second) }
            ?.takeIf { it.bool("isActive") } ?: fail(401, "Please sign in again.")
        if (route == listOf("images", "upload") && method == "POST") return upload(contentType, input)
        return shop.route(method, route, query(exchange.requestURI.rawQuery), body, me)
    }

    private fun login(shop: Shop, shopId: String, body: JsonObject): JsonObject {
        val staff = shop.find("staffs", body.str("staffId")) ?: fail(404, "Please choose a staff account.")
        if (!staff.bool("isActive")) fail(403, "This account is inactive.")
        if (staff.str("_pin") != body.str("pinCode")) fail(401, "Wrong PIN. Please try again.")
        val token = UUID.randomUUID().toString()
        tokens[token] = shopId to staff.str("id")
        return shop.view("staffs", staff).apply { addProperty("accessToken", token) }
    }

    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
    }

    /** Keeps the "file" part of a multipart body; its bytes ride through Latin-1 text unchanged. */
    private fun upload(contentType: String, input: ByteArray): JsonObject {
        val boundary = contentType.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) fail(400, "Send the image as multipart form data.")
        val part = String(input, Charsets.ISO_8859_1).split("--$boundary")
            .firstOrNull { it.substringBefore("\r\n\r\n").contains("name=\"file\"") } ?: fail(400, "The image file is missing.")
        val mime = Regex("(?i)content-type:\\s*([^\\r\\n;]+)").find(part.substringBefore("\r\n\r\n"))?.groupValues?.get(1)?.trim().orEmpty()
        val extension = mapOf("image/jpeg" to "jpg", "image/png" to "png", "image/webp" to "webp")[mime.lowercase()]
            ?: fail(400, "Choose a JPEG, PNG or WebP image.")
        val bytes = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) fail(400, "The selected image is empty.")
        val path = "/uploads/${images.size + 1}.$extension"
        images[path] = bytes to mime
        return JsonObject().apply { addProperty("imageUrl", path) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    println("Stub restaurant server on ${server.baseAddress} (shop demo_shop; PINs Admin 1111, Cashier 2222, Waiter 3333, Kitchen 4444)")
    CountDownLatch(1).await()
}
