/*
 * Drives MainActivity through Compose semantics as a user would, against a stub server started for
 * each test. The admin helper changes server state behind the app's back with its own Api session.
 * Helpers wait for texts to appear or disappear, press back through the activity's dispatcher, and
 * read the app's shared preferences. The last test skips the screens and drives WaiterViewModel
 * directly: it swaps the view model's OkHttp client by reflection for one that can hold floors
 * requests until the test answers them. This checks how overlapping refreshes share the loading
 * flag and the error.
 */
package com.eltator.waiter

import android.content.Context
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** Issue 4: sign in and table service, driven through MainActivity as a user does, against the stub server. */
@RunWith(RobolectricTestRunner::class)
// A tall phone: the menu grid and the cart fit on screen. (At 360 dp and wider, Robolectric lays a dialog that holds a
// text field out again and again and Compose never gets idle; 320 dp does not.)
@Config(qualifiers = "w320dp-h891dp")
class TableServiceTest {
    private var server = startStub()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop()

    private val shop = "demo_shop"

    /** Acts on the server as Aye Admin through the app's own Api, as another device would. */
    private fun <T> admin(block: suspend Api.() -> T): T =
        runBlocking { Api(server.baseAddress).apply { login(shop, 1, "1111") }.block() }

    private fun activeOrders(): List<JsonObject> =
        admin { JsonParser.parseString(call("api/orders/active", shop)).asJsonArray.map { it.asJsonObject } }

    /**
     * Matches an editable node by its text, which is how the labelled fields are found.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    private fun tap(text: String) {
        compose.waitForText(text)
        // Invokes the node's click action through semantics after the wait, so the node need only
        // exist in the tree.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Waits up to 15 seconds until no node at all carries the text.
     */
    private fun gone(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty()
    }

    private fun back() {
        // The back dispatcher is driven on the UI thread, and the test then waits for Compose to
        // settle.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /**
     * The same preferences file the app writes its shop and language to.
     */
    private fun prefs() = compose.activity.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE)

    @Test
    fun signInLoadsTheShopStaffAndShowsEachError() {
        compose.waitForText("Continue")
        field("Shop").performTextInput("nowhere")
        tap("Continue")
        // The server's 404 message is shown on the shop screen as it was sent.
        compose.waitForText("Shop \"nowhere\" was not found.")

        field("Shop").performTextReplacement("demo_shop")
        tap("Continue")
        compose.waitForText("Choose your account")
        // A found shop is saved at once under "shop_id".
        assertEquals("demo_shop", prefs().getString("shop_id", ""))
        // Only active staff whose role may use the app are offered.
        compose.onAllNodes(hasText("Aye Admin")).onFirst().performClick()
        compose.onNodeWithText("Kyaw Kitchen").assertDoesNotExist()
        compose.onNodeWithText("Old Waiter").assertDoesNotExist()
        compose.onAllNodes(hasText("Win Waiter")).onLast().performClick()
        field("PIN").performTextInput("9999")
        tap("Sign in")
        compose.waitForText("Wrong PIN. Please try again.")

        // The role changes on the server after the list loaded: sign-in refuses it.
        admin { call("api/staffs/3", shop, "PUT", mapOf("role" to "Kitchen")) }
        field("PIN").performTextReplacement("3333")
        tap("Sign in")
        compose.waitForText("This role does not have access to this app.")

        // Change shop starts over with the saved shop offered again.
        tap("Change shop")
        compose.waitForText("Continue")
        compose.onNodeWithText("Choose your account").assertDoesNotExist()
        // The shop field comes back filled with the saved "demo_shop".
        compose.onNode(hasSetTextAction() and hasText("demo_shop")).assertExists()

        // A shop whose staff are all inactive.
        admin { listOf(2, 3, 4, 1).forEach { call("api/staffs/$it", shop, "PUT", mapOf("isActive" to false)) } }
        tap("Continue")
        compose.waitForText("Shop found, but no active staff accounts exist. Create a staff member first.")
    }

    @Test
    fun tablesFilterRefreshClockAndSignOut() {
        compose.signIn("Win Waiter", "3333")
        compose.waitForText("Table 1")
        compose.onNodeWithText("demo_shop").assertExists()
        // A waiter gets no management entry.
        compose.onNodeWithText("Manage").assertDoesNotExist()

        // The first floor is chosen; a chip shows another floor's tables.
        compose.onNodeWithText("Table 4").assertDoesNotExist()
        tap("Rooftop")
        compose.waitForText("Table 4")
        compose.onNodeWithText("Table 1").assertDoesNotExist()

        // Table 23 turns Reserved on the server; the app shows it only after Refresh.
        admin { call("api/tables/23", shop, "PUT", mapOf("status" to "Reserved")) }
        tap("Refresh")
        compose.waitForText("Reserved")

        // The shift toggles off → on → off → on, ending on shift, so the check after sign-in shows
        // whether sign-out ended it.
        tap("⚪ Off shift")
        tap("🟢 Win Waiter")
        tap("⚪ Off shift")
        compose.waitForText("🟢 Win Waiter")

        // Sign out ends the session and its shift; the shop stays.
        tap("⋮")
        compose.waitForText("Switch venue")
        tap("Sign out")
        // After sign-out the shop is kept, and only the account must be chosen again.
        compose.waitForText("Shop: demo_shop")
        compose.onAllNodes(hasText("Aye Admin")).onFirst().performClick()
        compose.onAllNodes(hasText("Win Waiter")).onLast().performClick()
        field("PIN").performTextInput("3333")
        tap("Sign in")
        compose.waitForText("⚪ Off shift")

        tap("⋮")
        // Switch venue drops the shop as well, so the shop screen comes back without an account
        // list.
        tap("Switch venue")
        compose.waitForText("Continue")
        compose.onNodeWithText("Choose your account").assertDoesNotExist()
    }

    @Test
    fun orderScreenAddsItemsAndFollowsTheActiveOrder() {
        val order = admin {
            // Adds a dessert on counter 41 and opens an order on table 20 (shown as Table 1): two
            // of item 60 and item 61 as FOC.
            call("api/menuitems", shop, "POST", mapOf("name" to "Coconut jelly", "price" to 1.5, "categoryId" to 32, "counterId" to 41))
            JsonParser.parseString(call("api/orders", shop, "POST", mapOf("tableId" to 20, "orderItems" to listOf(
                mapOf("menuItemId" to 60, "quantity" to 2), mapOf("menuItemId" to 61, "quantity" to 1, "isFoc" to true),
            )))).asJsonObject["id"].asInt
        }
        compose.signIn("Win Waiter", "3333")
        tap("Table 1")
        compose.waitForText("Active order #$order · Pending")
        compose.onNodeWithText("2× Chicken fried rice").assertExists()
        compose.onNodeWithText("1× Tea leaf salad · FOC").assertExists()
        compose.onNodeWithText("Waiting for admin").assertExists()

        tap("Counter 40")
        compose.waitForText("Chicken fried rice")
        // The sold-out item is absent from the counter's grid.
        compose.onNodeWithText("Mango sticky rice").assertDoesNotExist() // sold out
        back()
        tap("Counter 41")
        tap("Desserts")
        compose.waitForText("Coconut jelly")
        compose.onNodeWithText("Iced lemon tea").assertDoesNotExist()
        // "All" clears the Desserts filter, so the search runs over the whole counter.
        tap("All")
        val search = compose.onNode(hasSetTextAction())
        search.performTextInput("lime")
        gone("Iced lemon tea")
        compose.onNodeWithText("Fresh lime soda").assertExists()
        search.performTextReplacement("8850001112223")
        // Submitting the typed code adds one item to the cart and clears the search, so the full
        // list shows again.
        search.performImeAction()
        compose.waitForText("1 items")
        compose.onNodeWithText("Fresh lime soda").assertExists() // the search was cleared
        tap("Iced lemon tea")
        compose.waitForText("2 items")
        // The cart now holds 2 items totalling 5.00.
        compose.onNodeWithText("2").assertExists() // the card's quantity badge
        compose.onNodeWithText("5.00").assertExists()

        // Approved on the server: the waiter requests checkout.
        admin { call("api/orders/$order/status", shop, "PUT", mapOf("status" to "InProgress")) }
        back(); back()
        tap("Refresh")
        tap("Table 1")
        tap("Check out")
        tap("Checkout")
        compose.waitForText("Table 2")
        // The checkout request lands on the server as CheckoutRequested; the test polls for it
        // because the app returns to the tables first.
        compose.waitUntil(15_000) { activeOrders().single()["status"].asString == "CheckoutRequested" }

        // A checkout-locked order refuses new items.
        tap("Table 1")
        compose.waitForText("Checkout requested")
        compose.onNodeWithText("Waiting for admin").assertExists()
        tap("Counter 40")
        tap("Chicken fried rice")
        // With checkout requested, tapping a menu item adds nothing to the cart.
        compose.onNodeWithText("0 items").assertExists()

        // Paid on the server with the guests seated and served: the panel says Paid. Back in
        // progress, the waiter releases the table.
        admin { call("api/orders/$order/checkout", shop, "POST", emptyMap<String, Any>()) }
        admin { call("api/orders/$order/status", shop, "PUT", mapOf("status" to "Served")) }
        back(); back()
        tap("Refresh")
        tap("Table 1")
        compose.waitForText("Paid")
        admin { call("api/orders/$order/status", shop, "PUT", mapOf("status" to "InProgress")) }
        back()
        tap("Refresh")
        tap("Table 1")
        compose.waitForText("Release")
        compose.onNodeWithText("Release").performClick()
        compose.waitForText("Release table?")
        // The last "Release" is the confirm button in the dialog, not the panel's button.
        compose.onAllNodes(hasText("Release")).onLast().performClick()
        compose.waitForText("Table 2")
        compose.waitUntil(15_000) { activeOrders().isEmpty() }
        // Releasing leaves no active order, and table 20 is Available on the server.
        assertEquals("Available", admin { JsonParser.parseString(call("api/tables/20", shop)).asJsonObject["status"].asString })
    }

    @Test
    fun cartEditsAndSendsATableOrder() {
        compose.signIn("Win Waiter", "3333")
        tap("Table 2")
        tap("Counter 41")
        tap("Iced lemon tea")
        back()
        tap("Counter 40")
        tap("Chicken fried rice")
        tap("Tea leaf salad")
        tap("Cart")
        compose.waitForText("Table 2 order")

        // The first Remove belongs to the first line added, the iced lemon tea.
        compose.onAllNodes(hasText("Remove")).onFirst().performClick()
        gone("Iced lemon tea")
        val plus = compose.onAllNodes(hasText("+")).onFirst()
        // Ninety-nine presses starting from 1 still show 99, so the quantity stops at 99; one "-"
        // makes 98.
        repeat(99) { plus.performClick() }
        // The menu card's badge shows the same number outside the dialog.
        compose.onNode(hasText("99") and hasAnyAncestor(isDialog())).assertExists()
        compose.onAllNodes(hasText("-")).onFirst().performClick()
        compose.onNode(hasText("98") and hasAnyAncestor(isDialog())).assertExists()
        // The second toggle belongs to the second cart line, the salad.
        compose.onAllNodes(isToggleable())[1].performClick() // Tea leaf salad is FOC
        field("Order notes (optional)").performTextInput("No chilli")
        // 98 × 6.50 = 637.00; the salad is FOC and adds nothing.
        compose.onNodeWithText("Total  637.00").assertExists()
        tap("Send")

        // A table order returns to the tables.
        compose.waitForText("Occupied")
        compose.onNodeWithText("Table 1").assertExists()
        val order = activeOrders().single()
        // Table 2 is table id 21; both lines are stored with their quantity and FOC flag.
        assertEquals(21, order["tableId"].asInt)
        assertEquals("No chilli", order["notes"].asString)
        assertEquals(listOf("60 98 false", "61 1 true"), order["orderItems"].asJsonArray.map {
            it.asJsonObject.let { line -> "${line["menuItemId"].asInt} ${line["quantity"].asInt} ${line["isFoc"].asBoolean}" }
        })
    }

    @Test
    fun takeawayCartValidatesChargesAndPrintsTheReceipt() {
        compose.signIn("Win Waiter", "3333")
        tap("🧾  Takeaway / pickup")
        tap("Counter 41")
        tap("Iced lemon tea")
        tap("Cart")
        compose.waitForText("Takeaway order")
        val send = compose.onNodeWithText("Send")
        // A discount above 100%, a negative fee and a lone "." each disable Send until they are
        // corrected.
        field("Discount (%)").performTextReplacement("150")
        send.assertIsNotEnabled()
        field("Discount (%)").performTextReplacement("10")
        send.assertIsEnabled()
        field("Delivery fee (PKR)").performTextReplacement("-1")
        send.assertIsNotEnabled()
        field("Delivery fee (PKR)").performTextReplacement("1")
        field("Takeaway tax rate (%)").performTextReplacement(".")
        send.assertIsNotEnabled()
        field("Takeaway tax rate (%)").performTextReplacement("5")
        // (2.50 less 10% + 1 delivery) plus 5% tax
        compose.onNodeWithText("Total  3.41").assertExists()
        send.performClick()

        // The receipt loads and the print dialog opens; closing it returns to the tables.
        compose.waitForText("Print invoice")
        val order = activeOrders().single()
        assertTrue(order["isTakeaway"].asBoolean)
        // The stored order keeps the fee, discount and tax as sent, and the same 3.41 total.
        assertEquals(listOf(1.0, 10.0, 5.0, 3.41), listOf("deliveryFee", "discountPercent", "taxRate", "totalAmount").map { order[it].asDouble })
        tap("Close")
        compose.waitForText("Table 1")
    }

    @Test
    fun backClosesTheTableReturnsACashierToManagementThenAsksToExit() {
        // A cashier starts on management; "Service" opens the tables, which then offer "Manage".
        compose.signIn("Chit Cashier", "2222")
        tap("Service")
        compose.waitForText("Table 1")
        compose.onNodeWithText("Manage").assertExists()
        tap("Table 1")
        compose.waitForText("Choose a counter")
        // Back steps out one level at a time: counter choice to the tables, the tables to
        // management, and management to an exit prompt.
        back()
        compose.waitForText("Versa Waiter")
        back()
        compose.waitForText("Service")
        back()
        val activity = compose.activity
        compose.waitForText(activity.getString(R.string.exit_app_title))
        compose.onNodeWithText(activity.getString(R.string.exit_app_body)).assertExists()
        // "Stay" only closes the prompt; a second back opens it again, and "Exit" finishes the
        // activity.
        tap(activity.getString(R.string.action_stay))
        gone(activity.getString(R.string.exit_app_title))
        back()
        tap(activity.getString(R.string.action_exit))
        compose.waitUntil(5_000) { activity.isFinishing }
    }

    @Test
    fun shopLanguageIsAppliedAndKept() {
        // The shop's language is set on the server before sign-in, and the app saves it to
        // preferences and applies it as the application locale.
        admin { call("api/settings", shop, "PUT", mapOf("language" to "my-MM")) }
        compose.signIn("Win Waiter", "3333")
        compose.waitUntil(15_000) { prefs().getString("language", "") == "my-MM" }
        assertEquals("my-MM", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        // The application locale list is app-wide, so it is cleared before the next test.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }

    @Test
    fun errorsShowUntilDismissedAndA401SignsOut() {
        compose.signIn("Win Waiter", "3333")
        compose.waitForText("Table 1")
        val port = server.port
        // Stopping the server makes the next request fail to connect; its message stays until OK
        // is pressed.
        server.stop()
        tap("Refresh")
        val offline = "Cannot reach the restaurant server. Check your internet connection and try again."
        compose.waitForText(offline)
        tap("OK")
        gone(offline)

        // A restarted server knows no token: the next request signs the user out.
        server = StubServer.start(port)
        tap("Refresh")
        compose.waitForText("Please sign in again.")
        compose.onNodeWithText("Choose your account").assertExists()
    }

    @Test
    fun overlappingRequestsKeepTheSpinnerAndEachOthersError() {
        // While held, each floors request waits for the test's answer: "" passes it on, other text fails it.
        val held = LinkedBlockingQueue<CompletableFuture<String>>()
        var hold = false
        val vm = WaiterViewModel()
        // Replaces the Api's private "client" field by reflection with a copy of the client that
        // has one more interceptor.
        vm.api.javaClass.getDeclaredField("client").apply { isAccessible = true }.let { client ->
            client.set(vm.api, (client.get(vm.api) as OkHttpClient).newBuilder().addInterceptor { chain ->
                val failure = if (hold && chain.request().url.encodedPath == "/api/floors") CompletableFuture<String>().also(held::put).get() else ""
                if (failure.isEmpty()) chain.proceed(chain.request()) else Response.Builder().request(chain.request())
                    .protocol(Protocol.HTTP_1_1).code(500).message(failure).body("""{"message":"$failure"}""".toResponseBody()).build()
            }.build())
        }
        // Takes the next held floors request, failing through !! if none arrives within 15
        // seconds.
        fun next() = held.poll(15, TimeUnit.SECONDS)!!
        // Drains the main looper on every poll so state updates posted by the view model are
        // applied before the check.
        fun until(check: (UiState) -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); check(vm.ui.value) }
        fun table23(status: String) = until { ui -> ui.tables.any { it.id == 23 && it.status == status } }
        vm.connect(shop)
        until { it.staffMembers.isNotEmpty() }
        vm.login(3, "3333")
        // Sign-in loads the tables unheld; hold is switched on only after that.
        table23("Available")
        hold = true

        // A background refresh ends while the user's refresh still runs: the spinner stays until that one ends.
        admin { call("api/tables/23", shop, "PUT", mapOf("status" to "Reserved")) }
        vm.autoRefresh()
        val background = next()
        vm.refresh()
        val visible = next()
        // The background refresh ends first and its data shows, but loading stays true while the
        // user's refresh is still running.
        background.complete("")
        table23("Reserved")
        assertTrue(vm.ui.value.loading)
        // The user's refresh fails with a 500, which ends loading and shows its message.
        visible.complete("Kitchen closed")
        until { !it.loading && it.error == "Kitchen closed" }

        // A background refresh leaves the error on screen, and its answer keeps what another request set meanwhile.
        vm.autoRefresh()
        // Starting a background refresh does not clear the error on screen.
        assertEquals("Kitchen closed", vm.ui.value.error)
        val later = next()
        vm.refresh()
        next().complete("Printer offline")
        until { it.error == "Printer offline" }
        admin { call("api/floors/11", shop, "PUT", mapOf("name" to "Garden")) }
        // The older background answer lands last: it brings the renamed floor but keeps the error
        // set by the newer refresh.
        later.complete("")
        until { ui -> ui.floors.any { it.name == "Garden" } }
        assertEquals("Printer offline", vm.ui.value.error)
    }
}
