/*
 * Runs the admin dashboard, the Reports and Menu modules and the report builders against a stub
 * server under Robolectric. Each test seeds data through an Api session logged in for the shop,
 * signs in through the UI and waits for texts to appear. It then checks the figures shown and the
 * CSV the app writes to a file returned as a simulated CREATE_DOCUMENT result. It also checks the
 * BusinessReportDocument inside the print jobs that the PrintJobs shadow collects. The report
 * builders and formatters are also called directly, and the print adapter's layout is read from
 * its private fields by reflection.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Issue 6: the dashboard, the reports, their CSV exports and the business-table print, against the stub. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h3000dp", shadows = [PrintJobs::class])
class DashboardReportsTest {
    /**
     * JUnit builds a new test instance for every test method, so each test gets its own freshly
     * started stub, which stop shuts down afterwards.
     */
    private val server = startStub()

    /**
     * Launches MainActivity before each test and gives access to it through compose.activity.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Holds the files that saveExport hands to the app as export targets; JUnit deletes the folder
     * after each test.
     */
    @get:Rule
    val temp = TemporaryFolder()

    @After
    fun stop() = server.stop()

    /**
     * PrintJobs.sent is reached through the class and outlives a single test, so it is emptied
     * first; the single() checks below depend on that.
     */
    @Before
    fun clear() = PrintJobs.sent.clear()

    // The front desk on the stub, which sells and pays orders through the app's own Api.
    private val desk = Api(server.baseAddress).also { runBlocking { it.login(SHOP, 1, "1111") } }

    /**
     * Sends one request through the desk session with the "api/" prefix and the shop id, blocks
     * until the reply arrives, and parses the reply text as JSON.
     */
    private fun stub(path: String, method: String = "GET", body: Any? = null): JsonElement =
        JsonParser.parseString(runBlocking { desk.call("api/$path", SHOP, method, body) })

    /** Orders the items (menu id to quantity) for Win Waiter and pays them without tax. */
    private fun paidOrder(tableId: Int, vararg items: Pair<Int, Int>) {
        // Every order is booked for waiter id 3; the new order's id is read from the reply and
        // used in the checkout path.
        val id = stub("orders", "POST", mapOf("tableId" to tableId, "waiterId" to 3,
            "orderItems" to items.map { mapOf("menuItemId" to it.first, "quantity" to it.second) })).asJsonObject.text("id")
        // A tax rate of 0 makes the paid total equal the sum of the item lines, which the
        // dashboard and report figures below rely on.
        stub("orders/$id/checkout", "POST", mapOf("taxRate" to 0))
    }

    /**
     * Polls the semantics tree for up to 15 seconds until some node matches; waitUntil fails the
     * test on timeout.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** A text shown beside another, such as a metric's value beside its label. */
    private fun shows(value: String, beside: String) = waitFor(hasText(value) and hasAnySibling(hasText(beside)))

    /** Clicks the control with this text once it is enabled (most are disabled while a module loads). */
    private fun tap(text: String) {
        waitFor(hasText(text) and hasClickAction() and isEnabled())
        // onFirst picks the first clickable match when the same text labels more than one control.
        compose.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /** Opens a module from the drawer (its items are composed while it is closed). */
    private fun openModule(title: String) = compose.onAllNodes(hasText(title) and hasClickAction()).onLast().performClick()

    /** Answers the export launcher's CREATE_DOCUMENT request with a file and returns what the app wrote there. */
    private fun saveExport(expectedName: String): String {
        val activity = compose.activity
        // Robolectric records activities started for a result; the next one is the request the
        // app's export launcher sent.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("text/csv", request.type)
        // EXTRA_TITLE carries the file name the app suggests, which must match the expected name.
        assertEquals(expectedName, request.getStringExtra(Intent.EXTRA_TITLE))
        val file = File(temp.root, expectedName)
        // Answers on the UI thread with RESULT_OK and a file URI, which leads the app to write its
        // CSV into that file.
        compose.runOnUiThread { shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        // The test waits for bytes in the file and then for idle, so the write is complete before
        // the text is read.
        compose.waitUntil(15_000) { file.length() > 0 }
        compose.waitForIdle()
        return file.readText()
    }

    @Test
    fun dashboardShowsTheDaysFiguresSoldMenuCountersAndRecentOrders() {
        paidOrder(20, 60 to 2, 62 to 1) // 13.00 in the Kitchen, 2.50 at the Bar; 2.40 of rice and chicken
        // Placed but not checked out, this order stays Pending and keeps table 21 occupied, giving
        // 2 orders, 1 completed and 1 occupied table.
        stub("orders", "POST", mapOf("tableId" to 21, "waiterId" to 3, "orderItems" to listOf(mapOf("menuItemId" to 61, "quantity" to 1))))
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        listOf("Overview", "Financials", "Table Status").forEach { compose.onNodeWithText(it).assertExists() }
        // A profit of 13.10 is revenue 15.50 less inventory cost 2.40; the five tables split into
        // 4 available and 1 occupied.
        listOf("Total Orders Today" to "2", "Pending Orders" to "1", "Completed Orders Today" to "1",
            "Daily Revenue" to "15.50", "Daily Inventory Cost" to "2.40", "Daily Profit" to "13.10",
            "Total Tables" to "5", "Available Tables" to "4", "Occupied Tables" to "1",
        ).forEach { (label, value) -> shows(value, label) }

        // The sold-menu card: its count, and the counter totals, which take the place of the item list.
        compose.onNodeWithText("Today's sold menu").assertExists()
        // Three is the portion count, 2 fried rice plus 1 tea, not the number of distinct items.
        compose.onNodeWithText("3 items sold").assertExists()
        // Each pair names a counter and a text expected beside it: its sales total and its kind.
        listOf("Kitchen" to "13.00", "Kitchen" to "Food", "Bar" to "2.50", "Bar" to "Drink").forEach { (counter, value) -> shows(value, counter) }
        compose.onNodeWithText("Export CSV").assertIsEnabled()

        // Each recent order in its expanded view: title, amount, status chip, fields and its items.
        compose.onNodeWithText("Recent Orders").assertExists()
        shows("15.50", "Win Waiter")
        shows("4", "Win Waiter") // the pending order, a whole amount, stays as written
        listOf("Completed", "Pending", "Paid At").forEach { compose.onNodeWithText(it).assertExists() }
        // Two Created At fields mean both recent orders are expanded, one field per order.
        assertEquals(2, compose.onAllNodes(hasText("Created At")).fetchSemanticsNodes().size)
        shows("2×", "Chicken fried rice")
        shows("13", "Chicken fried rice") // the line's subtotal, 13 on the server: whole numbers stay as written
        // Order Items appears once per expanded order.
        assertEquals(2, compose.onAllNodes(hasText("Order Items")).fetchSemanticsNodes().size)
    }

    @Test
    fun dashboardExportsTheSoldMenuAsCsvAndPdf() {
        paidOrder(20, 60 to 2, 62 to 1)
        // The date comes from the default zone and names both the CSV file and the report
        // subtitle.
        val today = LocalDate.now()
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("3 items sold")
        compose.onNodeWithText("Export CSV").performClick()
        // The first two lists are the title line, with the date and the currency symbol, and the
        // header; the rest are data rows.
        val rows = listOf(
            listOf("Demo Bistro", "Sold menu", "$today · $"),
            listOf("#", "Menu item", "Counter", "Qty", "Unit price", "FOC", "Total"),
            listOf("1", "Chicken fried rice", "Kitchen", "2", "6.50", "0", "13.00"),
            listOf("2", "Iced lemon tea", "Bar", "1", "2.50", "0", "2.50"),
        )
        // The expected file starts with a byte-order mark, quotes every cell and separates rows
        // with CRLF, with no line break at the end.
        assertEquals("\uFEFF" + rows.joinToString("\r\n") { row -> row.joinToString(",") { "\"$it\"" } },
            saveExport("sold-menu-$today.csv"))

        // The PDF export hands the same sold-menu report to Android's print service, as A4 landscape.
        compose.onNodeWithText("Print / PDF").performClick()
        // single() also fails if the click sent no job or more than one.
        val job = PrintJobs.sent.single()
        assertEquals("Sold menu", job.name)
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), job.attributes.mediaSize)
        val report = job.adapter.read<BusinessReportDocument>("report")
        // The print document carries only the data rows, which is the CSV minus its title and
        // header lines.
        assertEquals(rows.drop(2), report.rows)
        // Only Qty, Unit price, FOC and Total are flagged numeric.
        assertEquals(listOf(false, false, false, true, true, true, true), report.columns.map { it.numeric })
        assertEquals(1, layout(job.adapter, job.attributes).pageCount)
    }

    @Test
    fun dashboardFollowsTheBusinessDate() {
        // Creates a menu item priced 1.50 in category 32 through the stub and keeps the id the
        // reply returns.
        val jelly = stub("menuitems", "POST", mapOf("name" to "Coconut jelly", "price" to 1.5, "categoryId" to 32)).asJsonObject.text("id")
        paidOrder(21, jelly.toInt() to 2) // an item of no counter: the card lists the items themselves
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("2 items sold")
        shows("2×", "Coconut jelly")

        // Waits for the arrow to be enabled before clicking, as tap does for text controls.
        waitFor(hasContentDescription("Previous day") and isEnabled())
        compose.onNodeWithContentDescription("Previous day").performClick()
        // The header date uses the pattern dd MMM yyyy, for example "01 Jun 2030".
        compose.waitForText(LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd MMM yyyy")))
        compose.waitForText("0 items sold")
        compose.onNodeWithText("Sold menu").assertExists()
        compose.onNodeWithText("No menu sales on this date").assertExists()
        // With no sales on the chosen day, both export controls are disabled.
        compose.onNodeWithText("Export CSV").assertIsNotEnabled()
        compose.onNodeWithText("Print / PDF").assertIsNotEnabled()
        // The stub answers for the asked date, so the old-server notice stays hidden.
        compose.onNodeWithText("Update the API to view daily dashboard history.").assertDoesNotExist()

        tap("Back to today")
        // Returning to today brings back the two jelly portions and the "Today's" title.
        compose.waitForText("2 items sold")
        compose.onNodeWithText("Today's sold menu").assertExists()
        compose.onNodeWithText("Export CSV").assertIsEnabled()
    }

    @Test
    fun reportsShowTheChosenReportAndDaysThenExportAndPrintIt() {
        // The embedded quotes check that the CSV doubles them.
        stub("menuitems/62", "PUT", mapOf("name" to "Lemon \"iced\" tea"))
        paidOrder(20, 61 to 2, 62 to 1) // 8.00 + 2.50, no ingredients
        // An expense 10 days back (the Reports path sends no offset, so the stub counts days in UTC).
        stub("shopexpenses", "POST", mapOf("description" to "Gas", "category" to "Fuel", "amount" to 4,
            "expenseDate" to LocalDate.now(ZoneOffset.UTC).minusDays(10).toString()))
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        openModule("Reports")

        // Sales summary over the last 7 days by default: today only; 30 days reach the expense.
        compose.waitForText("Net profit")
        // The default 7 days hold only today's order: 1 record, revenue 8.00 + 2.50 = 10.50, and
        // no expense yet.
        shows("1", "Records")
        shows("10.50", "Revenue")
        shows("10.50", "Net profit")
        tap("30 days")
        shows("2", "Records")
        // Thirty days reach the 4.00 expense: 2 records and a net profit of 10.50 − 4.00 = 6.50.
        shows("6.50", "Net profit")

        tap("Top items")
        compose.waitForText("All-time best sellers")
        shows("3", "Total portions")
        // Top items covers all time, so the day-range choices are gone.
        compose.onNodeWithText("30 days").assertDoesNotExist()
        tap("Export")
        // Unlike the sold-menu export, this CSV has no byte-order mark or title line and keeps the
        // server's numbers as sent, such as 8 and 2.5.
        assertEquals(listOf(
            "\"Menu Item Id\",\"Item Name\",\"Quantity\",\"Revenue\",\"Inventory Cost\",\"Profit\"",
            "\"61\",\"Tea leaf salad\",\"2\",\"8\",\"0\",\"8\"",
            "\"62\",\"Lemon \"\"iced\"\" tea\",\"1\",\"2.5\",\"0\",\"2.5\"",
        ).joinToString("\r\n"), saveExport("versa-top-items.csv"))

        // Print builds the module's report from the visible records.
        tap("Print")
        // read takes the private report field from the adapter that the print job holds.
        val report = PrintJobs.sent.single().adapter.read<BusinessReportDocument>("report")
        assertEquals("Top Selling Items" to "Top items", report.title to report.subtitle)
        // Printed money carries the "$" symbol and two decimals, unlike the raw CSV values.
        assertEquals(listOf(listOf("1", "Tea leaf salad", "2", "$ 8.00", "$ 8.00"), listOf("2", "Lemon \"iced\" tea", "1", "$ 2.50", "$ 2.50")), report.rows)
        // Portions 3 = 2 + 1 and revenue 10.50 = 8.00 + 2.50.
        assertEquals(listOf("Menu items" to "2", "Portions" to "3", "Revenue" to "$ 10.50"), report.summary)
    }

    @Test
    fun menuPrintGoesThroughPrintMenuReportWithTheFilters() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        openModule("Menu")
        compose.waitForText("Mango sticky rice")
        // The status filter chosen here becomes the report subtitle.
        tap("Unavailable")
        tap("Print")
        // tap does not wait for the print, so the test polls until a job arrives.
        compose.waitUntil(15_000) { PrintJobs.sent.isNotEmpty() }
        val job = PrintJobs.sent.single()
        val report = job.adapter.read<BusinessReportDocument>("report")
        assertEquals("Menu Item List" to "Status: Unavailable", job.name to report.subtitle)
        // Only the unavailable item is printed, and its price gets the "$" symbol.
        assertEquals(listOf(listOf("Mango sticky rice", "Desserts", "Seasonal, sold out", "$ 3.50", "No")), report.rows)
        assertEquals(listOf("Items" to "1", "Available" to "0"), report.summary)
    }

    @Test
    fun eachModulesReportHasItsOwnColumnsRowsAndSummary() {
        // These settings, with currency "K", the my-MM language and a 5 percent tax, are shared by
        // every case.
        val settings = json("""{"shopName": "Demo Bistro", "shopAddress": "12 Harbour St", "shopPhone": "+95 9", "currencySymbol": "K",
            "language": "my-MM", "taxRate": 5}""")
        // module, report, records -> title / columns (numeric ones marked "+") / rows / summary
        val cases = listOf(
            Triple("Orders", "", """[{"id": 7, "tableNumber": 2, "waiterName": "Win", "status": "InProgress", "totalAmount": 12.5,
                "orderItems": [{"quantity": 2}, {"quantity": 1}], "createdAt": "2030-06-01T12:30:00"}, {"id": 8, "totalAmount": 3}]""") to
                "Orders Register / Order #|Table|Waiter|Status|Items+|Total+|Created / 7|2|Win|In Progress|3|K 12.50|01 Jun 2030 · 12:30 ; 8||||0|K 3.00| / Orders=2, Total value=K 15.50",
            Triple("Menu", "", """[{"name": "Tea", "categoryName": "Drinks", "description": "Hot", "price": 2, "isAvailable": true},
                {"name": "Soup", "price": 3, "isAvailable": false}]""") to
                "Menu Item List / Item|Category|Description|Price+|Available / Tea|Drinks|Hot|K 2.00|Yes ; Soup|||K 3.00|No / Items=2, Available=1",
            Triple("Tables", "", """[{"tableNumber": 1, "floorName": "Ground", "capacity": 4, "status": "Available"},
                {"tableNumber": 2, "floorName": "Roof", "capacity": 2, "status": "Occupied", "activeOrderCount": 1}]""") to
                "Floor & Table Register / Table|Floor|Seats+|Status|Active orders+ / 1|Ground|4|Available|0 ; 2|Roof|2|Occupied|1 / Tables=2, Seats=6, Available=1",
            Triple("Reservations", "", """[{"reservationDate": "2030-06-01T19:00:00", "customerName": "Su", "customerPhone": "09", "numberOfPeople": 3, "status": "Confirmed"}]""") to
                "Reservation Register / Date & time|Customer|Phone|Guests+|Table|Status / 01 Jun 2030 · 19:00|Su|09|3|—|Confirmed / Reservations=1, Guests=3",
            Triple("Staff", "", """[{"fullName": "Aye", "role": "Admin", "phone": "1", "email": "a@x", "isActive": true}, {"fullName": "Old", "role": "Waiter", "isActive": false}]""") to
                "Staff Directory / Name|Role|Phone|Email|Status / Aye|Admin|1|a@x|Active ; Old|Waiter|||Inactive / Team members=2, Active=1",
            Triple("Expenses", "", """[{"expenseDate": "2030-06-01T08:00:00", "description": "Gas", "category": "Fuel", "amount": 4.5, "notes": "Tank"}]""") to
                "Expense Register / Date|Description|Category|Amount+|Notes / 01 Jun 2030|Gas|Fuel|K 4.50|Tank / Entries=1, Total spending=K 4.50",
            Triple("Inventory", "", """[{"name": "Rice", "quantity": 2.5, "unit": "kg", "minimumQuantity": 2, "costPrice": 4},
                {"name": "Salt", "quantity": 0, "unit": "g", "minimumQuantity": 0, "costPrice": 1}, {"name": "Oil", "quantity": "2.0", "unit": "L", "minimumQuantity": 2, "costPrice": 1}]""") to
                "Inventory Valuation / Item|Quantity+|Unit|Reorder at+|Cost / unit+|Stock value+|Status / Rice|2.5|kg|2|K 4.00|K 10.00|In stock ; " +
                "Salt|0|g|0|K 1.00|K 0.00|Out of stock ; Oil|2|L|2|K 1.00|K 2.00|Low stock / Stock items=3, Inventory value=K 12.00, Low stock=2",
            Triple("Dashboard", "", """[{"id": 1, "shopId": 2, "zeta": 1, "todayOrders": 3, "alpha": 2, "todaySales": "9.5", "list": [1], "nested": {}}]""") to
                "Dashboard Overview / Business metric|Value+ / Today Sales|9.5 ; Today Orders|3 ; Alpha|2 ; Zeta|1 / Metrics=4",
            Triple("Reports", "sales-summary", """[{"date": "2030-06-01", "orderCount": 2, "totalAmount": 20, "expenses": 3, "inventoryCost": 2, "profit": 15}]""") to
                "Sales & Profit Summary / Date|Orders+|Sales+|Shop expenses+|Ingredient cost+|Net profit+ / 01 Jun 2030|2|K 20.00|K 3.00|K 2.00|K 15.00 / Orders=2, Sales=K 20.00, Net profit=K 15.00",
            Triple("Reports", "top-items", """[{"itemName": "Tea", "quantity": "2.0", "revenue": 4, "profit": 3}, {"itemName": "Soup", "quantity": 1, "revenue": 2, "profit": 1}]""") to
                "Top Selling Items / Rank|Menu item|Quantity+|Revenue+|Profit+ / 1|Tea|2|K 4.00|K 3.00 ; 2|Soup|1|K 2.00|K 1.00 / Menu items=2, Portions=3, Revenue=K 6.00",
            Triple("Reports", "daily-menu-totals", """[{"itemName": "Tea", "quantity": 2, "revenue": 4, "profit": 3}]""") to
                "Daily Menu Sales / Rank|Menu item|Portions+|Revenue+|Profit+ / 1|Tea|2|K 4.00|K 3.00 / Menu items=1, Portions=2, Revenue=K 4.00",
            Triple("Reports", "waiter-kpis", """[{"waiterName": "Win", "ordersServed": 3, "tablesServed": 2, "revenue": 30}]""") to
                "Waiter Performance / Waiter|Orders served+|Tables served+|Revenue+ / Win|3|2|K 30.00 / Waiters=1, Orders served=3, Revenue=K 30.00",
            Triple("Kitchen", "", "[]") to "Kitchen / Record|Value /  / ",
        )
        // Each case builds its report with the settings record under the "settings" key and
        // "Filters" as subtitle text. The expected strings carry the rules. Most absent fields
        // print empty, though a reservation's missing table prints "—". Orders counts items from
        // their lines (2 + 1 = 3). Inventory values stock as quantity times cost (2.5 × 4 =
        // 10.00), calls zero stock out and stock at the reorder level low. Dashboard drops ids,
        // lists and objects and lists today's figures before the rest in alphabetical order.
        // Kitchen gets plain Record and Value columns.
        cases.forEach { (case, expected) ->
            val doc = businessReportFor(case.first, JsonParser.parseString(case.third).rows(), mapOf("settings" to listOf(settings)), case.second, "Filters")
            // The module and report names label the assertion, so a failure names its case.
            assertEquals(case.first + " " + case.second, expected, listOf(
                doc.title,
                doc.columns.joinToString("|") { it.title + if (it.numeric) "+" else "" },
                doc.rows.joinToString(" ; ") { it.joinToString("|") },
                doc.summary.joinToString(", ") { "${it.first}=${it.second}" },
            ).joinToString(" / "))
            // Shop details join address and phone with a spaced middle dot; the subtitle is the
            // filter text passed in.
            assertEquals(listOf("Demo Bistro", "12 Harbour St  ·  +95 9", "Filters"), listOf(doc.shopName, doc.shopDetails, doc.subtitle))
        }
        // Settings read the shop's settings; without the lookup, the Settings record itself.
        val shop = businessReportFor("Settings", listOf(settings), emptyMap(), "")
        // An empty filter text yields the subtitle "All records".
        assertEquals("Restaurant Settings" to "All records", shop.title to shop.subtitle)
        // The language code my-MM shows as Myanmar and the tax rate gains a percent sign.
        assertEquals(listOf("Shop name|Demo Bistro", "Address|12 Harbour St", "Phone|+95 9", "Currency|K", "Language|Myanmar", "Tax rate|5%"),
            shop.rows.map { it.joinToString("|") })
    }

    // Robolectric has no PdfDocument backend, so the adapter cannot write a real PDF here (onWrite can only
    // fail): this shows what its onLayout computes for the print service, the pages, the rows on each page
    // and each cell's wrapped lines. Legacy graphics measure text as one point per character, which makes
    // the column widths exact character counts.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun businessTableAdapterWrapsCellsAndSplitsRowsIntoPages() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        fun words(range: IntRange) = range.joinToString(" ") { "cell${"%02d".format(it)}xxxx" } // 10 characters each
        // Row 0 has 12 words, row 1 has 30, and rows 3 to 40 are short, making 40 rows in all.
        val rows = listOf(listOf(words(1..12), "1"), listOf(words(1..30), "2")) + (3..40).map { listOf("row $it", "$it") }
        // Notes is weighted 1; Qty is weighted 9 and marked numeric.
        printBusinessReport(context, BusinessReportDocument("Demo Bistro", "", "Long list", "All records",
            listOf(BusinessReportColumn("Notes", 1f), BusinessReportColumn("Qty", 9f, true)), rows))
        val job = PrintJobs.sent.single()
        // Layout uses the job's own attributes and returns the document name and page count.
        val info = layout(job.adapter, job.attributes)
        assertEquals("Long list" to 3, info.name to info.pageCount)

        // A4 landscape less 400-mil margins, the 24 pt safe margin and the 10 pt frame padding: 717 pt wide.
        assertEquals(listOf(71.7f, 645.3f), job.adapter.read<List<Float>>("columnWidths").map { Math.round(it * 10) / 10f })
        // preparedRows and pages are private fields the adapter filled during onLayout.
        val prepared = job.adapter.read<List<Any>>("preparedRows")
        val cells = prepared.map { it.read<List<List<String>>>("cells") }
        // Five words fit the 61.7 characters of the Notes column; 12 words take three lines (a 46 pt row).
        assertEquals(listOf(words(1..5), words(6..10), words(11..12)), cells[0][0])
        // A one-line row is 22 pt and each further line adds 12: 22 + 2 × 12 = 46, and four lines
        // make 58.
        assertEquals(46f, prepared[0].read<Float>("height"))
        // 30 words stop at the fourth of maxCellLines (4), whose last line is marked with an ellipsis.
        assertEquals(4, cells[1][0].size)
        // The fourth line shows only its first word before the ellipsis.
        assertEquals("cell16xxxx…", cells[1][0].last())
        assertEquals(listOf("row 3"), cells[2][0])
        // 338 pt of rows fit a page: 46 + 58 + 10 one-line rows of 22 pt, then 15 and the last 13.
        assertEquals(listOf(0..11, 12..26, 27..39), job.adapter.read<List<IntRange>>("pages"))

        // An empty report still has one page (it reads "No records available").
        printBusinessReport(context, BusinessReportDocument("Demo Bistro", "", "Empty", "", listOf(BusinessReportColumn("Notes")), emptyList()))
        // Layout reuses the first job's attributes for the empty report.
        assertEquals(1, layout(PrintJobs.sent.last().adapter, job.attributes).pageCount)
    }

    @Test
    fun moneyDatesSummariesAndSoldMenuCsvFollowTheReportRules() {
        // Amounts round half up to two decimals, away from zero for negatives (−1.005 → −1.01).
        // Spaces are trimmed, and text that is no number comes back unchanged.
        assertEquals(listOf("12.50", "0.10", "2.35", "2.34", "-1.01", "7.00", "n/a"),
            listOf(formatMoney(12.5), formatMoney(0.1), amount("2.345"), amount("2.344"), amount("-1.005"), amount(" 7 "), amount("n/a")))
        // Quantities drop trailing zeros and keep non-numbers as written.
        assertEquals(listOf("2.5", "3", "abc"), listOf(quantity("2.500"), quantity("3.0"), quantity("abc")))
        // Without settings the currency is "$" and the shop "Restaurant".
        val plain = businessReportFor("Expenses", listOf(json("""{"amount": 5}"""), json("""{"amount": "x"}""")), emptyMap(), "")
        // The total of 5 leaves out the unparsable "x", which still prints behind the "$" prefix.
        assertEquals(listOf("Restaurant", "", "$ 5.00", "$ x"), listOf(plain.shopName, plain.shopDetails, plain.summary[1].second, plain.rows[1][3]))

        val zone = TimeZone.getDefault()
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Yangon")) // +06:30
            // Local times show as written, and the UTC time gains 6:30 (12:00 → 18:30). Passing
            // false drops the time, and unreadable text stays as it is.
            assertEquals(listOf("01 Jun 2030", "01 Jun 2030 · 19:05", "01 Jun 2030", "01 Jun 2030 · 18:30", "soon"),
                listOf(displayDate("2030-06-01"), displayDate("2030-06-01T19:05:00"), displayDate("2030-06-01T19:05:00", false),
                    displayDate("2030-06-01T12:00:00Z"), displayDate("soon")))
            // Among dashboard values, decimals get two places, whole numbers and plain dates stay
            // as written, and timestamps are formatted.
            assertEquals(listOf("12.50", "12", "01 Jun 2030 · 19:05", "2030-06-01", "Pending"),
                listOf("12.5", "12", "2030-06-01T19:05:00", "2030-06-01", "Pending").map(::formatDashboardValue))
        } finally {
            // The default zone is global to the JVM, so it is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone)
        }

        // The sold-menu document: the shop falls back to "Restaurant", columns from the fourth on are numbers.
        val record = json("""{"soldMenuReport": {"date": "2030-06-01", "columns": ["#", "Menu item", "Counter", "Qty", "Unit price", "FOC", "Total"],
            "rows": [["1", "=SUM(A1)", "+1", "-5", "-x", "@cmd", " =1"], ["2", "Chef's \"special\"", "", "1", "2.00", "0", "2.00"]]}}""")
        val sold = soldMenuReport(record, null)
        // With null as the second argument, nothing follows the dot in the subtitle, and a cell
        // may take up to 12 lines.
        assertEquals(listOf("Restaurant", "", "Sold menu", "2030-06-01 · ", "12"), listOf(sold.shopName, sold.shopDetails, sold.title, sold.subtitle, sold.maxCellLines.toString()))
        assertEquals(listOf(false, false, false, true, true, true, true), sold.columns.map { it.numeric })
        // Every cell is quoted with inner quotes doubled; formula-like cells get a leading quote, plain negative numbers do not.
        assertEquals("\uFEFF" + listOf(
            "\"Restaurant\",\"Sold menu\",\"2030-06-01 · \"",
            "\"#\",\"Menu item\",\"Counter\",\"Qty\",\"Unit price\",\"FOC\",\"Total\"",
            "\"1\",\"'=SUM(A1)\",\"'+1\",\"-5\",\"'-x\",\"'@cmd\",\"' =1\"",
            "\"2\",\"Chef's \"\"special\"\"\",\"\",\"1\",\"2.00\",\"0\",\"2.00\"",
        ).joinToString("\r\n"), soldMenuCsv(sold))
        // A record without soldMenuReport makes soldMenuReport throw with this message.
        val missing = runCatching { soldMenuReport(JsonObject(), null) }.exceptionOrNull()
        assertEquals("Update the API and refresh the dashboard to export sold menu details.", missing?.message)
    }

    private fun json(text: String) = JsonParser.parseString(text).asJsonObject

    /**
     * Calls onLayout directly with no old attributes and captures the finished info; a layout
     * failure becomes an AssertionError.
     */
    private fun layout(adapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintDocumentInfo {
        var info: PrintDocumentInfo? = null
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
            override fun onLayoutFailed(error: CharSequence?) = throw AssertionError(error)
        }, null)
        // info is read right after onLayout returns, so this expects the adapter to finish layout
        // within the call.
        return info!!
    }

    /** Reads a private field of the adapter (or of its prepared rows), what it computed for the print service. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.read(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    private companion object {
        /**
         * This is the shop id used for the desk login and every stub call.
         */
        const val SHOP = "demo_shop"
    }
}
