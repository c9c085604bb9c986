/*
 * Exercises the stub server end to end through the app's Api. Each test gets a fresh server and an
 * Api aimed at it, and signs in with the same staff lookup and PIN login the screens use. It then
 * drives orders, notifications, checkout, stock, management lists and reports. Small helpers wrap
 * the suspend calls in runBlocking, parse raw replies with Gson, and hand back the ApiException of
 * a refused call so its status can be checked. The money and stock figures asserted here follow
 * from the stub's own menu prices, recipes and stock, so the worked sums in the tests are what is
 * being verified.
 */
package com.eltator.waiter

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The stub restaurant server, driven through the app's own Api as the app's screens call it. It runs
 * in Robolectric's sandbox like the other tests: OkHttp probes Conscrypt, which outside the sandbox
 * fails to load and then stays broken for the Android tests in the same JVM.
 */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {
    private val server = startStub()
    /**
     * The Api keeps the access token from login, so every later call through this instance is made
     * as the last signed-in account.
     */
    private val api = Api(server.baseAddress)
    private val shop = "demo_shop"
    /**
     * Dates are taken in UTC, the same zone the dashboard path and the report assertions are built
     * with.
     */
    private val today = LocalDate.now(ZoneOffset.UTC)

    @After
    fun stop() = server.stop()

    /**
     * Finds the staff id by full name from the shop's account list, then logs in with it; the
     * defaults sign in the admin.
     */
    private fun signIn(name: String = "Aye Admin", pin: String = "1111") = runBlocking {
        api.login(shop, api.staff(shop).first { it.fullName == name }.id, pin)
    }

    /**
     * Prefixes "api/" and parses the raw reply, so a test can read fields that the app's models do
     * not map.
     */
    private fun call(path: String, method: String = "GET", body: Any? = null) =
        runBlocking { JsonParser.parseString(api.call("api/$path", shop, method, body)) }

    private fun obj(path: String, method: String = "GET", body: Any? = null) = call(path, method, body).asJsonObject
    private fun list(path: String) = call(path).asJsonArray.map { it.asJsonObject }

    /**
     * Returns the thrown exception instead of failing, so a test can assert its HTTP status.
     */
    private fun refused(path: String, method: String = "GET", body: Any? = null) =
        assertThrows(ApiException::class.java) { runBlocking { api.call("api/$path", shop, method, body) } }

    private fun menu(name: String) = runBlocking { api.menu(shop) }.first { it.name == name }

    /**
     * A null table makes the order a takeaway, because the flag passed is tableId == null;
     * checkout carries the charge map that is sent with it.
     */
    private fun order(tableId: Int?, lines: List<CartLine>, notes: String = "", checkout: Map<String, Double>? = null) =
        runBlocking { api.create(shop, tableId, tableId == null, 3, lines, notes, checkout) }

    private fun tableStatus(id: Int) = runBlocking { api.tables(shop) }.first { it.id == id }.status

    /**
     * Both readers use Gson's conversions, so a field sent as a JSON number can still be read as
     * text and the other way round.
     */
    private fun JsonObject.num(key: String) = get(key).asDouble
    private fun JsonObject.txt(key: String) = get(key).asString

    @Test
    fun appApiSignsInCreatesAnOrderAndReadsItBackPriced() {
        val waiter = signIn("Win Waiter", "3333")
        assertEquals("Waiter", waiter.role)
        assertTrue(!api.accessToken.isNullOrBlank())

        // Two fried rice at 6.50 make 13.00; the iced lemon tea is FOC, so it keeps its 2.50 unit
        // price but adds nothing.
        val created = order(20, listOf(CartLine(menu("Chicken fried rice"), 2), CartLine(menu("Iced lemon tea"), 1, isFoc = true)))
        assertEquals(13.0, created.totalAmount, 0.001)

        val read = Gson().fromJson(runBlocking { api.call("api/orders/${created.id}", shop) }, Order::class.java)
        assertEquals(13.0, read.totalAmount, 0.001)
        // Table id 20 is shown to staff as table number 1.
        assertEquals(1, read.tableNumber)
        assertEquals(waiter.id, read.waiterId)
        assertEquals(listOf(6.5 to 13.0, 2.5 to 0.0), read.orderItems.map { it.unitPrice to it.subtotal })
        assertEquals(listOf(false, true), read.orderItems.map { it.isFoc })
        // The app's orders list returns exactly the one order created here.
        assertEquals(listOf(created.id), runBlocking { api.orders(shop) }.map { it.id })
    }

    @Test
    fun accountsNeedTheRightShopPinAndToken() {
        val raw = runBlocking { api.call("api/auth/accounts", shop) }
        // The raw reply is checked as text, so no PIN field may appear under either name anywhere
        // in the accounts JSON.
        assertFalse(raw.contains("pinCode") || raw.contains("_pin"))
        assertEquals(listOf("Aye Admin", "Chit Cashier", "Win Waiter", "Kyaw Kitchen", "Old Waiter"),
            runBlocking { api.staff(shop) }.map { it.fullName })

        val unknownShop = assertThrows(ApiException::class.java) { runBlocking { api.staff("no_such_shop") } }
        assertEquals(404, unknownShop.status)
        assertEquals("Shop \"no_such_shop\" was not found.", unknownShop.message)

        // Errors come back as {"message": ...}, which Api turns into the exception's message.
        val noToken = refused("tables")
        assertEquals(401, noToken.status)
        assertEquals("Please sign in again.", noToken.message)

        // Account 3 is Win Waiter, whose PIN is 3333; a wrong PIN is a 401 and leaves the Api
        // without a token.
        val wrongPin = assertThrows(ApiException::class.java) { runBlocking { api.login(shop, 3, "0000") } }
        assertEquals(401, wrongPin.status)
        assertEquals("Wrong PIN. Please try again.", wrongPin.message)
        assertNull(api.accessToken)
        // Account 5 is refused with 403 rather than the 401 of a wrong PIN.
        assertEquals(403, assertThrows(ApiException::class.java) { runBlocking { api.login(shop, 5, "5555") } }.status)

        // A kitchen account can still sign in through the Api and read the tables; the app's own
        // sign-in screen is where such roles are turned away.
        signIn("Kyaw Kitchen", "4444")
        assertEquals(5, runBlocking { api.tables(shop) }.size)
    }

    @Test
    fun newOrdersRecordChargesAndNotesOccupyTheTableAndWaitUnlessAutoApproved() {
        signIn()
        val salad = CartLine(menu("Tea leaf salad"), 1, note = "No peanuts")
        val charges = mapOf("tableCharge" to 2.0, "serviceCharge" to 1.0, "deliveryFee" to 0.0, "discount" to 10.0)
        // Table 21 has no order yet, so the order's status and the table's occupied state come
        // from this call alone.
        val seated = order(21, listOf(salad, CartLine(menu("Fresh lime soda"), 2)), "Window seat", charges)
        assertEquals("Pending", seated.status)
        assertEquals("Occupied", tableStatus(21))
        // Items 4 + 2 x 2 = 8, less 10% = 7.2, plus table 2 and service 1 charges; no tax was sent.
        val stored = obj("orders/${seated.id}")
        assertEquals(10.2, stored.num("totalAmount"), 0.001)
        assertEquals(0.8, stored.num("discountAmount"), 0.001)
        // The stored order keeps the charge amounts and the discount percent as sent, next to the
        // derived 0.8 discount amount.
        assertEquals(listOf(2.0, 1.0, 10.0), listOf("tableCharge", "serviceCharge", "discountPercent").map { stored.num(it) })
        assertEquals("Window seat", stored.txt("notes"))
        assertEquals("No peanuts", stored.getAsJsonArray("orderItems")[0].asJsonObject.txt("specialInstructions"))

        // With auto-approve on, new orders skip the Pending state; the setting stays on for the
        // rest of this test.
        assertTrue(obj("settings/auto-approve", "PUT", mapOf("enabled" to true)).get("autoApproveRequests").asBoolean)
        val takeaway = order(null, listOf(CartLine(menu("Chicken fried rice"))), checkout = mapOf(
            "tableCharge" to 0.0, "serviceCharge" to 0.0, "deliveryFee" to 1.5, "discount" to 0.0, "takeawayTaxRate" to 10.0))
        assertEquals("InProgress", takeaway.status)
        assertNull(takeaway.tableId)
        // (6.5 + delivery 1.5) plus 10% tax.
        assertEquals(8.8, takeaway.totalAmount, 0.001)
        // Only the seated order raised a new-order notification; the auto-approved takeaway did
        // not.
        assertEquals(listOf(seated.id), list("notifications").map { it.get("orderId").asInt })
    }

    @Test
    fun tableOrderIsApprovedCheckedOutPaidAndReleased() {
        signIn()
        // Items come to 2 × 6.50 + 2.50 = 15.50, the base for the checkout sums below.
        val placed = order(22, listOf(CartLine(menu("Chicken fried rice"), 2), CartLine(menu("Iced lemon tea"))))
        // single() also proves that the new-order notification is the only one waiting.
        val newOrder = list("notifications").single()
        assertEquals("NewOrder", newOrder.txt("type"))
        assertEquals(placed.id, newOrder.get("orderId").asInt)
        assertEquals(2, newOrder.getAsJsonArray("orderItems").size())
        // Approving the notification moves the order to InProgress and clears the notification.
        assertEquals("InProgress", obj("notifications/${newOrder.txt("id")}/approve", "POST").txt("status"))
        assertTrue(list("notifications").isEmpty())

        // An order expense is added to the bill but, as the worked sum below shows, the discount
        // does not apply to it.
        obj("orders/${placed.id}/expenses", "POST", mapOf("description" to "Corkage", "amount" to 1.0))
        runBlocking { api.requestCheckout(shop, placed.id) }
        val request = list("notifications").single()
        assertEquals("Checkout", request.txt("type"))
        assertEquals(placed.id, request.get("orderId").asInt)
        // A table whose order is unpaid cannot be released: 409.
        assertEquals(409, refused("tables/22/release-paid", "POST").status)

        val paid = obj("orders/${placed.id}/checkout", "POST", mapOf("tableCharge" to 2.0, "serviceCharge" to 1.5,
            "deliveryFee" to 1.0, "discountPercent" to 10.0, "taxRate" to 5.0))
        // Items 15.5 less 10% (1.55, items only) + expense 1 + charges 2 + 1.5 + 1 = 19.45; 5% tax on all = 0.97.
        assertEquals(1.55, paid.num("discountAmount"), 0.001)
        assertEquals(0.97, paid.num("taxAmount"), 0.001)
        assertEquals(20.42, paid.num("totalAmount"), 0.001)
        assertTrue(paid.txt("paidAt").isNotBlank())
        assertTrue(list("notifications").isEmpty())
        // Recipe: 150 g chicken and 200 g rice per portion, stock kept in kg.
        val stock = list("inventory").associate { it.txt("name") to it.num("quantity") }
        // Two portions took 0.3 kg chicken and 0.4 kg rice, so the stock falls to 9.7 and 19.6;
        // the lemon stock stays at 40.
        assertEquals(listOf(9.7, 19.6, 40.0), listOf("Chicken", "Rice", "Lemons").map { stock.getValue(it) })
        // Ingredient cost is 0.3 kg × 6 + 0.4 kg × 1.5 = 2.4.
        assertEquals(0.3 * 6 + 0.4 * 1.5, paid.num("inventoryCost"), 0.001)

        // The guests still sit: the paid order keeps its table until it is released.
        assertEquals("InProgress", paid.txt("status"))
        assertEquals("Occupied", tableStatus(22))
        assertEquals(listOf(placed.id), runBlocking { api.orders(shop) }.map { it.id })
        // Releasing the paid table frees it and completes the order, which then drops out of the
        // active orders list.
        assertEquals("Available", obj("tables/22/release-paid", "POST").txt("status"))
        assertEquals("Completed", obj("orders/${placed.id}").txt("status"))
        assertTrue(runBlocking { api.orders(shop) }.isEmpty())
    }

    @Test
    fun managementListsFilterPageAndCountAndDeleteRulesHold() {
        signIn()
        // Five menu items at two per page make three pages, and the third holds the single
        // remaining item.
        val firstPage = obj("menuitems?page=1&pageSize=2")
        assertEquals(5, firstPage.get("totalCount").asInt)
        assertEquals(listOf("Chicken fried rice", "Tea leaf salad"), firstPage.getAsJsonArray("items").map { it.asJsonObject.txt("name") })
        assertEquals(1, obj("menuitems?page=3&pageSize=2").getAsJsonArray("items").size())
        // The search is matched regardless of case and is combined with the category filter, so
        // "LEMON" in category 31 finds one item.
        val drinks = obj("menuitems?page=1&pageSize=20&search=LEMON&categoryId=31")
        assertEquals(1, drinks.get("totalCount").asInt)
        assertEquals("Iced lemon tea", drinks.getAsJsonArray("items")[0].asJsonObject.txt("name"))

        val placed = order(20, listOf(CartLine(menu("Tea leaf salad"))))
        // Reuses the date query the app builds for the dashboard to filter orders to one UTC day;
        // the previous day returns nothing.
        val dateQuery = dashboardPath(today, ZoneOffset.UTC).substringAfter('?')
        assertEquals(listOf(placed.id), list("orders?$dateQuery").map { it.get("id").asInt })
        assertTrue(list("orders?" + dashboardPath(today.minusDays(1), ZoneOffset.UTC).substringAfter('?')).isEmpty())

        // An update changes only the fields sent; numbers may come as text, as the editors send them.
        val salad = obj("menuitems/61", "PUT", mapOf("price" to "4.5"))
        assertEquals(listOf("Tea leaf salad", "Mains", "4.5"), listOf("name", "categoryName", "price").map { salad.txt(it) })

        // The new floor's id is read as text and sent back in the same form for the table.
        val floor = obj("floors", "POST", mapOf("name" to "Terrace")).txt("id")
        val table = obj("tables", "POST", mapOf("tableNumber" to "6", "capacity" to "4", "floorId" to floor))
        assertEquals("Terrace", table.txt("floorName"))
        assertEquals(listOf(6), obj("floors/$floor").getAsJsonArray("tables").map { it.asJsonObject.get("tableNumber").asInt })
        // A floor that still has a table cannot be deleted (409); once its table is removed, the
        // delete succeeds and the floor reads as 404.
        assertEquals(409, refused("floors/$floor", "DELETE").status)
        // Table 20 holds the open order placed above, so it counts one active order and refuses
        // deletion.
        assertEquals(1, list("tables").first { it.txt("id") == "20" }.get("activeOrderCount").asInt)
        assertEquals(409, refused("tables/20", "DELETE").status)
        obj("tables/${table.txt("id")}", "DELETE")
        obj("floors/$floor", "DELETE")
        assertEquals(404, refused("floors/$floor").status)
        // After the cleanup, only the five original tables remain.
        assertEquals(listOf(1, 2, 3, 4, 5), list("tables").map { it.get("tableNumber").asInt })
    }

    @Test
    fun dashboardAndReportsAreComputedFromStoredOrders() {
        signIn()
        // This order is paid below with all charges at zero, so its 13.00 is pure item revenue;
        // the salad order on table 21 stays open.
        val paid = order(20, listOf(CartLine(menu("Chicken fried rice"), 2), CartLine(menu("Iced lemon tea"), 1, isFoc = true)))
        order(21, listOf(CartLine(menu("Tea leaf salad"))))
        obj("orders/${paid.id}/checkout", "POST", mapOf("tableCharge" to 0.0, "serviceCharge" to 0.0,
            "deliveryFee" to 0.0, "discountPercent" to 0.0, "taxRate" to 0.0))
        // A shop expense dated today, sent with the amount as text, which feeds the daily expense
        // and profit figures.
        obj("shopexpenses", "POST", mapOf("description" to "Gas", "category" to "Utilities", "amount" to "3",
            "expenseDate" to today.toString()))

        val dashboard = obj(dashboardPath(today, ZoneOffset.UTC))
        val counts = listOf("totalOrdersToday", "completedOrdersToday", "pendingOrders", "occupiedTables",
            "availableTables", "todaySoldMenuTotal").map { dashboard.get(it).asInt }
        // 2 orders today and 1 completed; the 5 tables split into 1 occupied and 4 available; the
        // 3 items sold are the paid order's 2 rice and 1 lemon tea, not the open salad.
        assertEquals(listOf(2, 1, 1, 1, 4, 3), counts)
        // Revenue 13 less the expense 3 and the ingredients 2.4 (0.3 kg chicken at 6, 0.4 kg rice at 1.5).
        assertEquals(listOf(13.0, 3.0, 2.4, 7.6), listOf("dailyRevenue", "dailyExpenses", "dailyInventoryCost", "dailyProfit")
            .map { dashboard.num(it) })
        val sold = dashboard.getAsJsonArray("todaySoldMenuItems").map { it.asJsonObject }
        assertEquals(listOf("Chicken fried rice:2:0:13", "Iced lemon tea:1:1:0"),
            sold.map { "${it.txt("menuItemName")}:${it.txt("quantity")}:${it.txt("focQuantity")}:${it.txt("total")}" })
        val counters = dashboard.getAsJsonArray("todayCounterTotals").map { it.asJsonObject }
            .associate { it.txt("counterName") to (it.num("total") to it.get("sipsCount").asInt) }
        // Counter totals split the same lines: Kitchen has 13.00 from 2 portions, and the Bar has
        // the FOC tea at 0 from 1.
        assertEquals(mapOf("Kitchen" to (13.0 to 2), "Bar" to (0.0 to 1)), counters)
        val report = dashboard.getAsJsonObject("soldMenuReport")
        assertEquals(7, report.getAsJsonArray("columns").size())
        // Row columns are index, item, counter, quantity, unit price with two decimals, FOC
        // quantity and total.
        assertEquals(listOf("1", "Chicken fried rice", "Kitchen", "2", "6.50", "0", "13.00"),
            report.getAsJsonArray("rows")[0].asJsonArray.map { it.asString })
        assertEquals(2, dashboard.getAsJsonArray("recentOrders").size())

        val summary = list("reports/sales-summary?days=7").single()
        // One day's row: 1 paid order, revenue 13, shop expense 3, ingredients 2.4, profit 13 − 3
        // − 2.4 = 7.6.
        assertEquals(listOf(today.toString(), "1", "13", "3", "2.4", "7.6"),
            listOf("date", "orderCount", "totalAmount", "expenses", "inventoryCost", "profit").map { summary.txt(it) })
        for (name in listOf("top-items", "daily-menu-totals")) {
            val rows = list("reports/$name")
            assertEquals(listOf("Chicken fried rice", "Iced lemon tea"), rows.map { it.txt("itemName") })
            // Per-item profit subtracts only the ingredients, 13 − 2.4 = 10.6, and not the shop
            // expense.
            assertEquals(listOf("2", "13", "2.4", "10.6"), listOf("quantity", "revenue", "inventoryCost", "profit").map { rows[0].txt(it) })
        }
        val waiter = list("reports/waiter-kpis?days=7").single()
        assertEquals(listOf("Win Waiter", "1", "1", "13"),
            listOf("waiterName", "ordersServed", "tablesServed", "revenue").map { waiter.txt(it) })
    }

    @Test
    fun uploadedImageIsServedBackByteForByte() {
        signIn()
        // The bytes cover every value from 0 to 255 and end with CRLF pairs and text, so any text
        // handling of the upload or the download would break the byte-for-byte comparison.
        val bytes = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10) +
            ByteArray(256) { it.toByte() } + "\r\n\r\n--end".toByteArray()
        val address = runBlocking { api.uploadPreparedImage(shop, PreparedImage(bytes, "image/png")) }
        assertTrue(address, address.startsWith(server.baseAddress + "/uploads/"))
        // The image is fetched with a plain client that carries no token, straight from the
        // returned address.
        OkHttpClient().newCall(Request.Builder().url(address).build()).execute().use { response ->
            assertEquals(200, response.code)
            assertEquals("image/png", response.header("Content-Type"))
            assertArrayEquals(bytes, response.body!!.bytes())
        }
    }
}
