/*
 * Robolectric tests that drive MainActivity through a Compose rule while a second client, desk,
 * logged in to the server from startStub, places orders and reads results back through raw API
 * calls. UI tests sign in, open the notification bell or printer dialogs and check both the screen
 * and the server's stored order or settings. Pure tests check receiptDocument's arithmetic, its
 * thermal text and its paper height. Printing is observed through three shadows: PrinterDevice
 * collects the Bluetooth bytes for each address, PrintJobs collects Android print jobs, and
 * TextLines collects drawn text. All three keep static state that lives across tests, so it is
 * cleared before each test or right before use.
 */
package com.eltator.waiter

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.CancellationSignal
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.Lifecycle
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLegacyCanvas

/** Issue 7: the notification bell against the stub, receipts, Bluetooth printers and the Android print service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NotificationsPrintingTest.PrinterDevice::class, PrintJobs::class])
class NotificationsPrintingTest {
    /**
     * Initializers run in declaration order, so the server must exist before desk, whose
     * initializer logs in against server.baseAddress. JUnit builds a fresh instance for every
     * test, so every test gets its own server.
     */
    private val server = startStub()

    /**
     * The rule launches MainActivity before each test method and closes it afterwards.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Stops the server this instance started, so servers do not pile up across tests.
     */
    @After
    fun stop() = server.stop()

    @Before
    fun clear() {
        // The sent collections live in companion objects and outlive test instances; without
        // clearing them, single() would also see the previous tests' jobs.
        PrinterDevice.sent.clear()
        PrintJobs.sent.clear()
    }

    /**
     * A getter, so each use reads the application through ApplicationProvider again.
     */
    private val context: Application get() = ApplicationProvider.getApplicationContext()

    // Another device on the stub (the front desk) places orders while the cashier watches the bell.
    private val desk = Api(server.baseAddress).also { runBlocking { it.login(SHOP, 1, "1111") } }

    /**
     * Prefixes the path with api/, sends it with SHOP through desk, blocks until the reply arrives
     * and parses the reply text as JSON.
     */
    private fun stub(path: String, method: String = "GET", body: Any? = null): JsonElement =
        JsonParser.parseString(runBlocking { desk.call("api/$path", SHOP, method, body) })

    /**
     * Posts a dine-in order for waiter 3, with one item line per pair of menu item id and
     * quantity, and returns the new order's id as text; order(20, 60 to 2) orders two of menu item
     * 60 on table 20.
     */
    private fun order(tableId: Int, vararg items: Pair<Int, Int>) = stub("orders", "POST", mapOf(
        "tableId" to tableId, "isTakeaway" to false, "waiterId" to 3,
        "orderItems" to items.map { mapOf("menuItemId" to it.first, "quantity" to it.second) },
    )).asJsonObject.text("id")

    /**
     * Reads back the server's current status for the order, such as InProgress after approval.
     */
    private fun status(orderId: String) = stub("orders/$orderId").asJsonObject.text("status")

    /**
     * Matches the Notifications node only while it also carries exactly that count as its text.
     */
    private fun bell(count: String) = hasContentDescription("Notifications") and hasText(count)

    /**
     * Polls the semantics tree for up to 15 s until some node matches; on timeout waitUntil throws
     * and the test fails.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(15_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /** The bell is disabled while the management screen loads; it opens the sheet and refreshes. */
    private fun openBell() {
        // Waits for the enabled state because a click on the disabled bell would not open the
        // sheet.
        waitFor(hasContentDescription("Notifications") and isEnabled())
        compose.onNodeWithContentDescription("Notifications").performClick()
    }

    /**
     * Text fields expose their label in their semantics text, so the label finds the field;
     * replacement overwrites the whole value, which lets "-1" later become "1".
     */
    private fun field(label: String, value: String) =
        compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** Shows [content] in place of the app's screens, in MainActivity's own ComposeView. */
    private fun show(content: @Composable () -> Unit) = compose.runOnUiThread { compose.activity.setContent(content = content) }

    /**
     * Keeps only matching nodes inside some dialog, so that a dialog's button is not confused with
     * same-named text on the screen beneath it.
     */
    private fun inDialog(matcher: SemanticsMatcher) = compose.onAllNodes(matcher and hasAnyAncestor(isDialog()))

    /** The button of the dialog that opened last (the bell's sheet counts as a dialog too). */
    private fun dialogButton(text: String) = inDialog(hasText(text) and hasClickAction()).onLast()

    @Test
    fun bellCountsPendingOrdersAndApprovesThemFromItsSheet() {
        // Both orders are placed before sign-in, so they are already pending when the sheet first
        // loads.
        val first = order(20, 60 to 2)
        val second = order(21, 62 to 1)
        compose.signIn("Chit Cashier", "2222")
        openBell()
        compose.waitForText("2 awaiting approval")
        // The order placed with table id 20 is listed as Table 1, so the sheet shows the table's
        // number, not the id passed to order.
        compose.onNodeWithText("Table 1 · Order #$first").assertExists()
        // The badge can lag behind the sheet's heading, so it gets its own wait.
        waitFor(bell("2"))
        // Approves the first entry in the list; the status check on first expects the oldest order
        // at the top.
        compose.onAllNodesWithText("Approve").onFirst().performClick()
        compose.waitForText("1 awaiting approval")
        // Approval from the sheet moves the order to InProgress on the server.
        assertEquals("InProgress", status(first))
        // Refresh fetches what arrived meanwhile.
        order(22, 61 to 1)
        // The third order is not shown until Refresh fetches it.
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("2 awaiting approval")
        // Approve and print approves the order and opens its kitchen ticket for the kitchen printers.
        compose.onAllNodesWithText("Approve and print").onFirst().performClick()
        // The kitchen ticket dialog opens on top of the sheet.
        compose.waitForText("Print kitchen order")
        compose.onNodeWithText("Kitchen printers (up to 5)").assertExists()
        // The second order is approved before anything is printed.
        assertEquals("InProgress", status(second))
        // dialogButton takes the last dialog, which is the ticket dialog rather than the sheet;
        // the scroll is there because the button may sit below the visible part of the dialog.
        dialogButton("Use Android printer service").performScrollTo().performClick()
        // The print job is named after the approved order's kitchen ticket.
        assertEquals("Kitchen Order #$second", PrintJobs.sent.single().name)
        // Printing closes the ticket, and the count drops to one once only the third order is
        // left.
        compose.waitForText("1 awaiting approval")
    }

    /**
     * Checks that a checkout request is validated, totalled, paid and printed.
     */
    @Test
    fun checkoutRequestIsReviewedWithValidatedChargesAndItsGrandTotal() {
        // Two of item 60 and one of item 62 give 15.50 in items.
        val id = order(20, 60 to 2, 62 to 1) // 13.00 + 2.50
        // The expense is posted before checkout, so it appears on the receipt as a charge.
        stub("orders/$id/expenses", "POST", mapOf("description" to "Corkage", "amount" to 2))
        // The order goes through InProgress before CheckoutRequested, the status the sheet lists
        // under Checkout.
        stub("orders/$id/status", "PUT", mapOf("status" to "InProgress"))
        stub("orders/$id/status", "PUT", mapOf("status" to "CheckoutRequested"))
        compose.signIn("Chit Cashier", "2222")
        openBell()
        compose.waitForText("Checkout")
        // onNodeWithText asserts a single match, so at this point the sheet holds exactly one
        // Approve and print.
        compose.onNodeWithText("Approve and print").performClick()
        compose.waitForText("Checkout · Table 1")
        // The interaction is resolved again on every use, so holding it across the field edits
        // still reaches the current button.
        val confirm = dialogButton("Approve and print")
        // A negative charge shows the validation message and disables the confirm button.
        field("Table charge", "-1")
        compose.onNodeWithText("Enter non-negative charges and rates from 0 to 100%.").assertExists()
        confirm.assertIsNotEnabled()
        field("Table charge", "1")
        // A discount of 150% is out of the 0 to 100 range, so the button stays disabled even after
        // the table charge is valid.
        field("Discount %", "150")
        confirm.assertIsNotEnabled()
        field("Service charge", "2")
        field("Discount %", "10")
        // The discount takes 10% of the items only; tax 5% (the shop's) on the whole:
        // (15.50 - 1.55 + 2.00 corkage + 1.00 table + 2.00 service) × 1.05 = 19.8975.
        compose.onNodeWithText("Grand total: $ 19.90").assertExists()
        // The button is enabled only once every charge and rate is valid.
        confirm.assertIsEnabled().performClick()
        // The order is paid with those charges, and its receipt opens for printing.
        compose.waitForText("Print invoice")
        // Reads the order back after the dialog has moved on to printing, so payment has already
        // been stored.
        val paid = stub("orders/$id").asJsonObject
        assertTrue(paid.text("paidAt").isNotBlank())
        // The stored total is the displayed grand total, 19.8975 rounded to 19.90, which reads
        // back as 19.9.
        assertEquals("19.9", paid.text("totalAmount"))
        assertEquals("10", paid.text("discountPercent"))
        // The receipt is the paid order's, with the charges just posted (its paper grows with them).
        dialogButton("Use Android printer service").performScrollTo().performClick()
        val job = PrintJobs.sent.single()
        assertEquals("Invoice #$id", job.name)
        // Rebuilds the receipt from the paid order and the shop settings, to compare with the job
        // the app sent.
        val receipt = receiptDocument(paid, stub("settings").asJsonObject)
        // Corkage 2, table charge 1, service charge 2 and the 10% discount make four charges.
        assertEquals(4, receipt.charges.size)
        // The job's paper height comes from the receipt's length, so the extra charges make the
        // paper taller.
        assertEquals(receiptPaperHeightMils(receipt), job.attributes.mediaSize!!.heightMils)
        // The paid order leaves the pending list.
        compose.waitForText("0 awaiting approval")
    }

    @Test
    fun autoApproveSwitchReadsAndWritesTheShopSetting() {
        // Auto-approve is switched on before ordering, so the new order goes straight to
        // InProgress.
        stub("settings/auto-approve", "PUT", mapOf("enabled" to true))
        val approved = order(20, 60 to 1)
        assertEquals("InProgress", status(approved))
        compose.signIn("Chit Cashier", "2222")
        openBell()
        // Once loaded, the switch shows the stored setting; the auto-approved order is not pending.
        waitFor(isToggleable() and isOn() and isEnabled())
        compose.onNodeWithText("0 awaiting approval").assertExists()
        // The sheet holds only one toggleable node, the switch, so this click flips it.
        compose.onNode(isToggleable()).performClick()
        waitFor(isToggleable() and isOff() and isEnabled())
        // The switch writes the shop setting on the server, which then reads false.
        assertEquals("false", stub("settings").asJsonObject.text("autoApproveRequests"))
        // With the setting off, a new order waits for approval.
        order(21, 62 to 1)
        compose.onNodeWithContentDescription("Refresh").performClick()
        compose.waitForText("1 awaiting approval")
    }

    /**
     * Checks that the bell polls every ten seconds while the activity is started and not at all
     * while it is stopped.
     */
    @Test
    fun bellPollsEveryTenSecondsWhileStarted() {
        compose.signIn("Chit Cashier", "2222")
        // Waits until the screen has loaded, so the poll timer starts from a known state.
        waitFor(hasContentDescription("Notifications") and isEnabled())
        // Stopped, the screen does not poll, however long (the poll's delay runs on the compose clock).
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        order(20, 60 to 1)
        // A minute on the compose clock with a pending order still brings no badge, since nothing
        // polls.
        compose.mainClock.advanceTimeBy(60_000)
        // Started again, it polls 10 s on (not yet at 9.5 s), and keeps polling.
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // At 9.5 s no poll has run yet.
        compose.mainClock.advanceTimeBy(9_500)
        // The real sleep and waitForIdle give any request that did start time to finish, so an
        // empty result really means that no poll ran.
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(bell("1")).fetchSemanticsNodes().isEmpty())
        // The last 500 ms reach 10 s, and the poll shows one pending order.
        compose.mainClock.advanceTimeBy(500)
        waitFor(bell("1"))
        order(21, 62 to 1)
        // A second cycle of 10 s shows that polling goes on after the first poll.
        compose.mainClock.advanceTimeBy(10_000)
        waitFor(bell("2"))
    }

    @Test
    fun receiptArithmetic() {
        val document = receiptDocument(sampleOrder(), sampleSettings())
        // Items keep the order's sequence, and a free-of-charge item gets " · FOC" after its name.
        assertEquals(listOf("2" to "Chicken fried rice", "1" to "Iced lemon tea · FOC", "3" to "Tea leaf salad"),
            document.items.map { it.quantity to it.name })
        // Items 13.00 + 0 (FOC) + 12.00; the 10% discount is of the items only; zero charges are left out.
        assertEquals(BigDecimal("25.00"), document.subtotal)
        // Delivery fee 0 is left out; "3.50" arrives as a string and keeps its two decimals; the
        // discount is 10% of 25.00, shown as -2.50.
        assertEquals(listOf("Corkage" to "5", "Table charge" to "2", "Service charge" to "3.50", "Discount (10%)" to "-2.50"),
            document.charges.map { it.name to it.amount.toPlainString() })
        // The order's own 5% beats the shop's 8%, on 25.00 + 5 + 2 + 3.50 - 2.50 = 33.00.
        assertEquals(BigDecimal("1.65"), document.tax)
        // 33.00 + 1.65 = 34.65; the order's stored 999 is ignored while its status is InProgress.
        assertEquals(BigDecimal("34.65"), document.total)
        // Kitchen tickets have no charges: tax on the items alone.
        val kitchen = receiptDocument(sampleOrder(), sampleSettings(), kitchen = true)
        assertEquals(emptyList<RestaurantPrintCharge>(), kitchen.charges)
        // 25.00 × 1.05 = 26.25.
        assertEquals(BigDecimal("26.25"), kitchen.total)
        // A completed order keeps its stored total; without its own rate the shop's applies, capped at 100%.
        val completed = sampleOrder().apply { addProperty("status", "Completed"); addProperty("totalAmount", 40.5) }
        // Completed makes the stored totalAmount the total, whatever the items add up to.
        assertEquals(BigDecimal("40.5"), receiptDocument(completed, sampleSettings()).total)
        val noRate = sampleOrder().apply { remove("taxRate") }
        // Without the order's own rate, the shop's 8% of 33.00 gives 2.64.
        assertEquals(BigDecimal("2.64"), receiptDocument(noRate, sampleSettings()).tax)
        // A shop rate of 150 is held to 100.
        assertEquals(BigDecimal("100"), receiptDocument(noRate, sampleSettings().apply { addProperty("taxRate", 150) }).taxRate)
    }

    @Test
    fun thermalTextLaysTheReceiptOutForThePaperWidth() {
        val document = receiptDocument(sampleOrder(), sampleSettings())
        // Lays the receipt out 32 characters wide, the width used for 58 mm paper.
        val lines = document.thermalText(32).lines()
        // Right-aligns the value: "Subtotal" (8 characters) and "$ 25.00" (7) are joined by 17
        // spaces.
        fun row(label: String, value: String) = label + " ".repeat(32 - label.length - value.length) + value
        // No line may run past the paper width.
        assertTrue(lines.all { it.length <= 32 })
        // Titles are upper-cased and centred, the odd space going to the right: the 11-character
        // shop name gets (32 − 11) / 2 = 10 leading spaces and INVOICE gets 12.
        listOf(
            "          DEMO BISTRO", "            INVOICE", row("Order", "#1000"), row("Table", "4"),
            row("Waiter", "Win Waiter"), row("2 x Chicken fried rice", "$ 13.00"), "  * No chilli",
            row("1 x Iced lemon tea · FOC", "$ 0.00"), "ADDITIONAL CHARGES", row("Discount (10%)", "$ -2.50"),
            row("Subtotal", "$ 25.00"), row("Tax (5%)", "$ 1.65"), row("GRAND TOTAL", "$ 34.65"),
        ).forEach { assertTrue(it, it in lines) }
        // 80 mm paper takes 48 characters.
        assertTrue(document.thermalText(48).lines().any { it.length == 48 && it.startsWith("GRAND TOTAL") })
        // The kitchen ticket: table, items and instructions, no prices.
        val kitchen = receiptDocument(sampleOrder(), sampleSettings(), kitchen = true).thermalText(32)
        // The 21-character banner gets 5 leading spaces in 32 characters; instructions are wrapped
        // in asterisks to make them stand out.
        listOf("     === KITCHEN ORDER ===", "            TABLE 4", "2 x Chicken fried rice", "  *** No chilli ***",
            "      END OF KITCHEN ORDER").forEach { assertTrue(it, it in kitchen.lines()) }
        // The ticket prints no currency, since it holds no prices.
        assertTrue("$" !in kitchen)
    }

    @Test
    fun receiptBytesReachThePairedBluetoothPrinter() {
        // pairPrinters returns the devices in name order, so destructuring gives the front printer
        // first.
        val (front, kitchen) = pairPrinters("Front printer", "Kitchen printer")
        val document = receiptDocument(sampleOrder(), sampleSettings())
        var closed = false
        // The dialog is composed in place of the app's screens, and onDismiss records that it has
        // closed.
        show { BluetoothPrintDialog(document, SHOP, onDismiss = { closed = true }) }
        compose.onNodeWithText("Print invoice").assertExists()
        compose.onNodeWithText("Kitchen printer").assertExists()
        // Ticks the first printer box in the dialog, the front printer.
        inDialog(isToggleable()).onFirst().performClick()
        dialogButton("Print").performClick()
        // The dialog closes once it has printed, and only then are the socket bytes read.
        compose.waitUntil(15_000) { closed }
        // ESC @, then the receipt's text at 48 characters (80 mm paper), then the paper feed.
        assertArrayEquals(byteArrayOf(0x1B, 0x40) + "${document.thermalText(48)}\n\n\n".toByteArray(),
            PrinterDevice.received(front.address).single())
        // An unselected paired printer gets no connection at all.
        assertEquals(emptyList<ByteArray>(), PrinterDevice.received(kitchen.address))
        // Printing saves the chosen printer as the shop's receipt printer.
        assertEquals(setOf(front.address), printerPreferences().getStringSet("receipt", null))
    }

    @Test
    fun kitchenGroupSendsOneCopyToEverySelectedPrinter() {
        val printers = pairPrinters("Bar", "Grill", "Wok")
        val ticket = receiptDocument(sampleOrder(), sampleSettings(), kitchen = true)
        // Uses the printer class directly, without any dialog.
        val printer = BluetoothPrinter(context)
        // Paper 58 lays the ticket out at 32 characters, as the expected copy below shows.
        printer.printKitchenGroup(ticket, setOf(printers[0].address, printers[2].address), printer.paired(), 58)
        val copy = byteArrayOf(0x1B, 0x40) + "${ticket.thermalText(32)}\n\n\n".toByteArray()
        // Each selected printer gets exactly one copy, over its own connection.
        assertArrayEquals(copy, PrinterDevice.received(printers[0].address).single())
        assertArrayEquals(copy, PrinterDevice.received(printers[2].address).single())
        // The unselected middle printer gets nothing.
        assertEquals(emptyList<ByteArray>(), PrinterDevice.received(printers[1].address))
    }

    @Test
    fun printerSettingsRememberOneReceiptAndUpToFiveKitchenPrintersPerShop() {
        // Six printers are paired without permission, so the dialog first has to ask for it, and
        // one printer more than the limit is available.
        val printers = pairPrinters(*Array(6) { "Printer ${it + 1}" }, grant = false)
        compose.signIn("Aye Admin", "1111")
        waitFor(hasText("Settings") and hasClickAction())
        // Invokes the node's OnClick action directly instead of sending a touch, on the first node
        // that matches.
        compose.onAllNodes(hasText("Settings") and hasClickAction()).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("Set up")
        compose.onNodeWithText("Set up").performClick()
        compose.waitForText("Receipt & kitchen printers")
        // On SDK 31+ the dialog asks for BLUETOOTH_CONNECT before it lists the paired printers.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        compose.onNodeWithText("Grant Bluetooth permission").performClick()
        compose.waitForText("Printer 6")
        // A selector, read again on each use, so the indexes follow the list as it currently
        // stands.
        val boxes = inDialog(isToggleable())
        fun tick(index: Int) = boxes[index].performScrollTo().performClick()
        // The receipt printer is a single choice: ticking the second box unticks the first.
        tick(0)
        tick(1)
        boxes[0].assertIsOff()
        boxes[1].assertIsOn()
        // Switches the dialog to choosing kitchen printers, which allows several.
        compose.onNodeWithText("Kitchen tickets").performClick()
        (0..4).forEach(::tick)
        // With five ticked, the sixth box is disabled.
        boxes[5].assertIsNotEnabled()
        // A box already ticked stays enabled, so it can be unticked.
        boxes[4].assertIsEnabled()
        compose.onNodeWithText("58mm").performScrollTo().performClick()
        // Print saves the choices under the shop's preferences.
        dialogButton("Print").performClick()
        val saved = printerPreferences()
        assertEquals(setOf(printers[1].address), saved.getStringSet("receipt", null))
        assertEquals(printers.take(5).map { it.address }.toSet(), saved.getStringSet("kitchen", null))
        assertEquals(58, saved.getInt("paper", 0))
        // Saved kitchen addresses are read back blank-free, distinct and at most five.
        assertEquals(setOf("A", "B", "C", "D", "E"), kitchenPrinterAddresses(listOf("", "A", "A", "B", "C", "D", "E", "F")))
    }

    @Test
    fun paperHeightFollowsTheReceiptLength() {
        val order = sampleOrder()
        // Invoice: 280 header + 3 items (60) + one instruction (18) + 4 charges (60) + 100 totals + 30 = 548 pt.
        assertEquals(7611, receiptPaperHeightMils(receiptDocument(order, sampleSettings())))
        // Kitchen: 185 + 60 + 18 + 35 + 30 = 328 pt; an empty ticket is raised to 3600, a long one capped at 20000.
        assertEquals(4555, receiptPaperHeightMils(receiptDocument(order, sampleSettings(), kitchen = true)))
        // An empty order with no settings still gets the 3600-mil minimum.
        assertEquals(3600, receiptPaperHeightMils(receiptDocument(JsonObject(), null, kitchen = true)))
        // A hundred items pass the 20000-mil ceiling, so the height is capped there.
        assertEquals(20000, receiptPaperHeightMils(receiptDocument(longOrder(), null)))
    }

    // Robolectric has no PdfDocument backend (its native document is never created, so onWrite can only
    // report "document is closed!"): this shows what the adapter computes, its pages and the lines it lays out.
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    @Config(shadows = [TextLines::class])
    fun androidPrintServiceLaysTheReceiptOutOnReceiptPaper() {
        val document = receiptDocument(sampleOrder(), sampleSettings())
        // Opens the Bluetooth dialog, whose buttons also offer the Android print service.
        show { BluetoothPrintDialog(document, SHOP, onDismiss = {}) }
        // Choosing 58mm sets the paper width for the Android print job too.
        compose.onNodeWithText("58mm").performScrollTo().performClick()
        compose.onNodeWithText("Use Android printer service").performScrollTo().performClick()
        val job = PrintJobs.sent.single()
        assertEquals("Invoice #1000", job.name)
        // 58 mm is 58 / 25.4 × 1000 = 2283.5 mils, and the width asserted is 2283.
        assertEquals(2283, job.attributes.mediaSize!!.widthMils)
        assertEquals(receiptPaperHeightMils(document), job.attributes.mediaSize!!.heightMils)
        // Empties the shared record, so it holds only what is drawn from here on.
        TextLines.drawn.clear()
        // A receipt that fits the paper's height takes a single page.
        assertEquals(1, layout(job.adapter, job.attributes).pageCount)
        listOf("DEMO BISTRO", "INVOICE", "#1000", "Chicken fried rice", "* No chilli", "Discount (10%)", "$ -2.50",
            "Tax (5%)", "$ 1.65", "GRAND TOTAL", "$ 34.65").forEach { assertTrue(it, it in TextLines.drawn) }
        // A receipt longer than the tallest paper (20000 mils) runs on to a second page.
        printRestaurantDocument(context, receiptDocument(longOrder(), null))
        // The long job is the newest, so it is the last one sent.
        val long = PrintJobs.sent.last()
        assertEquals(2, layout(long.adapter, long.attributes).pageCount)
    }

    /**
     * Runs the adapter's onLayout with no previous attributes and returns what it reports; a
     * layout failure throws, and info!! fails when the callback has not run before onLayout
     * returns.
     */
    private fun layout(adapter: PrintDocumentAdapter, attributes: PrintAttributes): PrintDocumentInfo {
        var info: PrintDocumentInfo? = null
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(result: PrintDocumentInfo, changed: Boolean) { info = result }
            override fun onLayoutFailed(error: CharSequence?) = throw AssertionError(error)
        }, null)
        return info!!
    }

    /**
     * The same preferences file the app writes, named after the shop, with receipt, kitchen and
     * paper keys.
     */
    private fun printerPreferences() = context.getSharedPreferences("versa_printers_$SHOP", Context.MODE_PRIVATE)

    /** Pairs Robolectric's Bluetooth stand-ins, named, with addresses in name order. */
    private fun pairPrinters(vararg names: String, grant: Boolean = true): List<BluetoothDevice> {
        // grant = false leaves the permission to be granted through the dialog's own button.
        if (grant) shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // Addresses end in index + 1 as two hex digits, 01 to 06 for six printers, so their order
        // matches the order of the names.
        val devices = names.mapIndexed { index, name ->
            ShadowBluetoothDevice.newInstance("00:11:22:33:44:%02X".format(index + 1)).also { shadowOf(it).setName(name) }
        }
        // Registers the devices as bonded on the default adapter, which is where the app looks for
        // paired printers.
        shadowOf(context.getSystemService(BluetoothManager::class.java)!!.adapter).setBondedDevices(devices.toSet())
        return devices
    }

    /**
     * The shop's 8% rate applies only when an order carries no rate of its own.
     */
    private fun sampleSettings() = JsonParser.parseString("""{"shopName": "Demo Bistro", "shopAddress": "12 Harbour Street",
        "shopPhone": "+95 9 450", "currencySymbol": "$", "taxRate": 8}""").asJsonObject

    /**
     * The order's own 5% rate overrides the shop's, totalAmount 999 counts only once the status is
     * Completed, and the service charge arrives as a string.
     */
    private fun sampleOrder() = JsonParser.parseString("""{"id": 1000, "tableNumber": 4, "waiterName": "Win Waiter",
        "status": "InProgress", "createdAt": "2030-06-01T12:30:00Z",
        "orderItems": [
          {"menuItemName": "Chicken fried rice", "quantity": 2, "subtotal": 13.00, "specialInstructions": "No chilli"},
          {"menuItemName": "Iced lemon tea", "quantity": 1, "subtotal": 0, "isFoc": true},
          {"menuItemName": "Tea leaf salad", "quantity": 3, "subtotal": 12}],
        "expenses": [{"description": "Corkage", "amount": 5}],
        "tableCharge": 2, "serviceCharge": "3.50", "deliveryFee": 0, "discountPercent": 10, "taxRate": 5,
        "totalAmount": 999}""").asJsonObject

    /**
     * A hundred items of 1 each, with no id, charges or settings, are enough to outgrow the
     * tallest paper.
     */
    private fun longOrder() = JsonObject().apply {
        add("orderItems", JsonParser.parseString((1..100).joinToString(",", "[", "]") {
            """{"menuItemName": "Dish $it", "quantity": 1, "subtotal": 1}"""
        }))
    }

    /**
     * Robolectric's device stand-in hands every connection one shared static socket, closed after the first
     * print; a real device opens an RFCOMM socket per connection. This one does, and drains what reaches
     * each socket (Robolectric's ShadowBluetoothSocket output sink) by the device's address.
     */
    @Implements(BluetoothDevice::class)
    class PrinterDevice : ShadowBluetoothDevice() {
        /**
         * The real device this shadow is attached to, whose address keys the bytes.
         */
        @RealObject
        private lateinit var device: BluetoothDevice

        /**
         * Each call returns a new socket, so every print gets its own connection and its own
         * output.
         */
        @Implementation
        override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
            Shadow.newInstanceOf(BluetoothSocket::class.java).also { socket ->
                val sink = shadowOf(socket).outputStreamSink
                // The address is read here, on the calling thread, and the reader thread captures
                // it.
                val address = device.address
                // readBytes blocks until the app closes the stream, so each connection is stored
                // as one array; the daemon flag stops an unclosed socket from keeping the JVM
                // alive.
                readers += thread(isDaemon = true) { sent.getOrPut(address) { CopyOnWriteArrayList() } += sink.readBytes() }
            }

        companion object {
            /**
             * Bytes per device address, one array per connection, in the order the readers finish.
             */
            val sent = ConcurrentHashMap<String, MutableList<ByteArray>>()
            /**
             * Every reader started so far, so that received can wait for all of them.
             */
            private val readers = CopyOnWriteArrayList<Thread>()

            /** Each connection's bytes, once the app has closed them all. */
            fun received(address: String): List<ByteArray> {
                // Waits up to 10 s for each reader; an address that no socket reached comes back
                // as an empty list.
                readers.forEach { it.join(10_000) }
                return sent[address].orEmpty()
            }
        }
    }

    /** Records the texts drawn on any canvas, such as the print adapter's page canvases. */
    @Implements(Canvas::class)
    class TextLines : ShadowLegacyCanvas() {
        @Implementation
        override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
            // Records the text, then draws it as usual, so page rendering itself is left
            // unchanged.
            drawn += text
            super.drawText(text, x, y, paint)
        }

        companion object {
            /**
             * Shared by every canvas and every test, so callers clear it before they look.
             */
            val drawn = CopyOnWriteArrayList<String>()
        }
    }

    private companion object {
        /**
         * Used for the login, every API call, the printer preferences' file name and the dialogs.
         */
        const val SHOP = "demo_shop"
    }
}
