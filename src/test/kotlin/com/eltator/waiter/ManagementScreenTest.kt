/*
 * Drives MainActivity's management screens end to end under Robolectric against a stub server,
 * signing in through the UI and checking both what is shown and what the server stored afterwards.
 * Setup and checks on the server go through admin, which signs in with its own Api. The UI is
 * driven only through semantics matchers, via helpers such as tap, fill, save, narrow and open
 * that wait for a node before acting, because every load is asynchronous. Image picking is faked
 * by a test content provider, the shadow content resolver, and pick, which answers the app's
 * GET_CONTENT request. Each test gets a new activity and server, and the server is stopped after
 * each test.
 */
package com.eltator.waiter

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayInputStream
import java.time.LocalDate
import java.util.Base64
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

/** Issue 5: the management screen, driven through MainActivity as a cashier or admin does, against the stub server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h2400dp")
class ManagementScreenTest {
    /**
     * A var because the 401 test stops this server and starts another on the same port; stop then
     * shuts down whichever one is current.
     */
    private var server = startStub()

    /**
     * Launches a new MainActivity for each test, so every test starts from the sign-in flow.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, including failed ones, so no stub server outlives its test.
     */
    @After
    fun stop() = server.stop()

    private val shop = "demo_shop"
    /**
     * Limits matchers to the open form, so a field or button with the same text on the screen
     * behind is never hit.
     */
    private val inDialog = hasAnyAncestor(isDialog())

    /** Acts on the server as Aye Admin through the app's own Api, as another device would. */
    private fun <T> admin(block: suspend Api.() -> T): T =
        runBlocking { Api(server.baseAddress).apply { login(shop, 1, "1111") }.block() }

    /**
     * Reads an API path as the admin, e.g. get("settings") or get("orders/5"), parsed into JSON so
     * tests can check what the server stored.
     */
    private fun get(path: String): JsonElement = admin { JsonParser.parseString(call("api/$path", shop)) }

    /**
     * Returns the first row whose key field reads value, or null when none does; the delete checks
     * rely on that null.
     */
    private fun find(path: String, key: String, value: String): JsonObject? = get(path).rows().firstOrNull { it.text(key) == value }

    /**
     * A null table makes the order a takeaway. Each pair is a menu item id and a quantity, and the
     * server's new order id comes back as text.
     */
    private fun newOrder(table: Int?, notes: String, vararg lines: Pair<Int, Int>): String = admin {
        // The body is built as a map and sent as a POST, so the order exists on the server before
        // the UI loads it.
        JsonParser.parseString(call("api/orders", shop, "POST", mapOf("tableId" to table, "isTakeaway" to (table == null), "notes" to notes,
            "orderItems" to lines.map { mapOf("menuItemId" to it.first, "quantity" to it.second) }))).asJsonObject.text("id")
    }

    /**
     * Counts matches without asserting, so it can sit inside waitUntil; onNode would throw when
     * nothing matches.
     */
    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Waits until no node but a text field shows text. */
    private fun gone(text: String) = compose.waitUntil(15_000) { !shows(hasText(text) and hasSetTextAction().not()) }

    /** Taps the one clickable node showing text (within the matcher when given) once it is enabled. */
    private fun tap(text: String, within: SemanticsMatcher? = null) {
        // The fallback matcher accepts every node, so within only narrows the match when given.
        // isEnabled waits out buttons that are disabled while a form is busy.
        val matcher = hasText(text) and hasClickAction() and isEnabled() and (within ?: SemanticsMatcher("any") { true })
        compose.waitUntil(15_000) { shows(matcher) }
        // onNode needs exactly one match, so two enabled clickable nodes with the same text fail
        // here; callers pass within to keep the match unique.
        compose.onNode(matcher).performClick()
    }

    /** Waits until the dialogs have closed and the reload that follows has finished. */
    private fun noDialogs() = compose.waitUntil(15_000) { !shows(isDialog()) && !shows(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)) }

    /**
     * Checks immediately without waiting, so it is only used after something already waited for
     * the screen to settle. The text doubles as the failure message.
     */
    private fun exists(text: String) = assertTrue(text, shows(hasText(text)))

    /**
     * The only text field outside a dialog is the screen's search box; onNode fails if a second
     * one appears.
     */
    private fun search(text: String) = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()).not()).performTextReplacement(text)

    /** Searches until the one record card left (one Delete button) is title's. */
    private fun narrow(text: String, title: String) {
        // Replaces the whole query rather than appending, so an earlier search does not stick.
        search(text)
        compose.waitUntil(15_000) {
            // Both conditions must hold: one Delete button means one card is left, and the title
            // must show outside a text field, because the search box itself may contain the query.
            compose.onAllNodes(hasText("Delete") and hasClickAction()).fetchSemanticsNodes().size == 1 && shows(hasText(title) and hasSetTextAction().not())
        }
    }

    /** Types into the form's text field labelled label, or picks value from the dropdown that shows label. */
    private fun fill(label: String, value: String) {
        // Checks for a text field first, so the same call serves both typed fields and dropdowns.
        // For example, fill("Waiter", "Cashier") finds no field labelled Waiter and opens the role
        // dropdown that shows it.
        val text = hasSetTextAction() and hasText(label) and inDialog
        // onLast picks the field of the dialog on top when a nested form repeats a label, such as
        // Name.
        if (shows(text)) return compose.onAllNodes(text).onLast().performTextReplacement(value)
        compose.onAllNodes(hasText(label) and hasClickAction() and inDialog).onLast().performClick()
        // The choice is looked for only inside the popup, so the dropdown's own anchor, which may
        // show the same text, is not clicked.
        tap(value, hasAnyAncestor(isPopup()))
    }

    /**
     * onLast saves the dialog on top, so saving the ingredient form inside the recipe form closes
     * only the inner one; a second save closes the outer one.
     */
    private fun save() = compose.onAllNodes(hasText("Save") and hasClickAction() and inDialog).onLast().performClick()

    /**
     * isSelectable tells drawer entries apart from screen titles and tabs that have the same text.
     */
    private fun drawerItem(title: String): SemanticsNodeInteraction = compose.onNode(hasText(title) and isSelectable())

    /**
     * Polls the assertion until it passes, so drawer open and close animations finish before the
     * next step. runCatching turns a failed assertion into false for waitUntil.
     */
    private fun displayed(node: SemanticsNodeInteraction, shown: Boolean = true) = compose.waitUntil(15_000) {
        runCatching { if (shown) node.assertIsDisplayed() else node.assertIsNotDisplayed() }.isSuccess
    }

    /** The app bar's unlabelled buttons: 0 opens the drawer, 1 refreshes. */
    private fun appBarButton(index: Int) = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasAnyChild(hasText("Service"))))[index]

    /** Opens the drawer with the app bar's menu button and picks a module. */
    private fun open(module: String) {
        // Waits for the chosen item to become visible, clicks it, then waits for the drawer to
        // close. A matcher therefore cannot later hit a drawer entry when it wants the screen
        // title with the same text.
        appBarButton(0).performClick()
        displayed(drawerItem(module))
        drawerItem(module).performClick()
        displayed(drawerItem(module), false)
        compose.waitForText(module)
    }

    /**
     * Button 1 in the app bar reloads the current module from the server.
     */
    private fun refresh() = appBarButton(1).performClick()

    /**
     * Decoded once and used three ways: as the upload source for the imported photo, as the
     * content of picked files, and as the expected bytes of the cached image.
     */
    private val png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==")

    /** A picked file: a content address whose type comes from its extension, served with these bytes. */
    class Images : ContentProvider() {
        override fun onCreate() = true
        // Only the type is served from here. It comes from the name's extension, so anim.gif reads
        // as image/gif and photo.png as image/png, which is what the app's type check sees. A path
        // with no segment would throw.
        override fun getType(uri: Uri) = "image/" + uri.lastPathSegment!!.substringAfter('.')
        // Query, insert, delete and update do nothing; the stream comes from the shadow resolver
        // instead.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * Registers the provider under the address's authority so getType can answer for this uri.
     */
    private fun picked(name: String, bytes: ByteArray): Uri = Uri.parse("content://versa.test.images/$name").also { uri ->
        Robolectric.setupContentProvider(Images::class.java, "versa.test.images")
        // Gives this uri its own byte stream, so opening the picked file returns exactly these
        // bytes, for example 10 MB plus one byte for the size check.
        shadowOf(compose.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
    }

    /** Answers the image picker that the app opened with uri, as the system picker would. */
    private fun pick(uri: Uri) {
        // Works on the shadow activity, which records every activity started for a result.
        val activity = shadowOf(compose.activity)
        // Waits because the app launches the picker after a tap and a recomposition, not at once.
        compose.waitUntil(15_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        // Checks that the app asked for any image through GET_CONTENT before answering it.
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", request.action to request.type)
        // The result is delivered on the UI thread, just as a real picker would answer.
        compose.runOnUiThread { activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri)) }
    }

    @Test
    fun drawerLoadsModulesSearchFiltersDatesServiceAndRefresh() {
        // The first order stays Pending while the second is moved to InProgress, so the status
        // filter has one order on each side.
        newOrder(20, "first", 60 to 1)
        val second = newOrder(21, "second", 62 to 2)
        admin {
            call("api/orders/$second/status", shop, "PUT", mapOf("status" to "InProgress"))
            call("api/shopexpenses", shop, "POST", mapOf("description" to "Old receipt", "category" to "Misc", "amount" to 1,
                "expenseDate" to LocalDate.now().minusDays(1).toString()))
        }
        // Signs in as the cashier to show the drawer and its modules without admin rights.
        compose.signIn("Chit Cashier", "2222")
        compose.waitForText("Daily summary")

        // The drawer is closed until its button opens it; it lists every module.
        displayed(drawerItem("Staff"), false)
        // Opens the drawer manually here, not through open, to check that every module is listed
        // first.
        appBarButton(0).performClick()
        managementModules.forEach { displayed(drawerItem(it.title)) }
        drawerItem("Staff").performClick()
        compose.waitForText("Old Waiter")
        exists("Your team, their roles and contact details.")
        // A partial query narrows Staff, so Win Waiter leaves while Chit Cashier stays.
        search("cash")
        gone("Win Waiter")
        exists("Chit Cashier")

        // Orders filter by their statuses and load the chosen business date.
        open("Orders")
        // Both orders were placed today, so both tables show before any filter is applied.
        compose.waitForText("Table 2")
        exists("Table 1")
        tap("InProgress")
        gone("Table 1")
        exists("Table 2")
        // Yesterday has no orders, so the list reports no matches until Back to today restores the
        // day.
        compose.onNode(hasContentDescription("Previous day")).performClick()
        compose.waitForText("No matching results")
        tap("Back to today")
        compose.waitForText("Table 1")
        // The only expense is dated yesterday, so today's list is empty and one step back shows
        // it.
        open("Expenses")
        compose.waitForText("No matching results")
        compose.onNode(hasContentDescription("Previous day")).performClick()
        compose.waitForText("Old receipt")
        // Tables filter by floor, the Menu by availability.
        open("Tables")
        // Table 5 shows that the full list has loaded before the floor filter narrows it.
        compose.waitForText("Table 5")
        tap("Rooftop")
        gone("Table 1")
        exists("Table 4")
        // Iced lemon tea is available and Mango sticky rice is not, so the Unavailable filter
        // hides only the first.
        open("Menu")
        compose.waitForText("Iced lemon tea")
        tap("Unavailable")
        gone("Iced lemon tea")
        exists("Mango sticky rice")

        // Refresh loads what changed on the server.
        open("Staff")
        // Waits for the list to load before the server changes behind it.
        compose.waitForText("Win Waiter")
        admin { call("api/staffs", shop, "POST", mapOf("fullName" to "New Cook", "role" to "Kitchen", "pinCode" to "7777")) }
        // The screen keeps what it loaded until refreshed, so the new staff member is not shown
        // yet.
        compose.onNode(hasText("New Cook")).assertDoesNotExist()
        refresh()
        compose.waitForText("New Cook")

        // Service opens table service; Manage returns.
        tap("Service")
        // Table 1 is shown by table service, where Manage returns to the management screen.
        compose.waitForText("Table 1")
        tap("Manage")
        compose.waitForText("Daily summary")
    }

    /**
     * module is the drawer title and path the API collection. add holds label and value pairs
     * typed in order. title is the card and prompt text, and search is the query that narrows the
     * list to it. key is the field matched against the first added value to find the id. edit is
     * an optional label and value, and editedKey and edited give the server field and the value
     * expected afterwards.
     */
    private class Case(
        val module: String, val path: String, val add: List<Pair<String, String>>, val title: String, val search: String,
        val key: String, val edit: Pair<String, String>?, val editedKey: String, val edited: String,
    )

    @Test
    fun eachEditableModuleAddsEditsAndDeletesBehindAConfirmation() {
        /**
         * The Reservations case has no edit; its check reads tableId, which was set by the Table
         * picked when adding. The Staff case's Waiter label is the role dropdown, and picking
         * Kitchen replaces that default.
         */
        val cases = listOf(
            Case("Menu", "menuitems", listOf("Name" to "Lime juice", "Price" to "3.5", "Category" to "Drinks"), "Lime juice", "Lime juice",
                "name", "Price" to "4", "price", "4"),
            Case("Tables", "tables", listOf("Table number" to "77", "Seats" to "2"), "Table 77", "77", "tableNumber", "Seats" to "6", "capacity", "6"),
            Case("Reservations", "reservations", listOf("Customer name" to "U Ba", "Phone" to "09 1",
                "Date and time (YYYY-MM-DDTHH:mm)" to "2030-07-01T18:30", "Guests" to "3", "Table" to "Table 2"), "U Ba", "U Ba",
                "customerName", null, "tableId", "21"),
            Case("Inventory", "inventory", listOf("Name" to "Flour", "Quantity" to "5", "Unit" to "kg"), "Flour", "Flour", "name",
                "Quantity" to "7", "quantity", "7"),
            Case("Expenses", "shopexpenses", listOf("Description" to "Gas bottle", "Category" to "Utilities", "Amount" to "12"), "Gas bottle",
                "Gas", "description", "Amount" to "15", "amount", "15"),
            Case("Staff", "staffs", listOf("Full name" to "Su Su", "Waiter" to "Kitchen", "4-digit PIN (leave blank to keep existing PIN)" to "5678"),
                "Su Su", "Su Su", "fullName", "Phone" to "09 555", "phone", "09 555"),
        )
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        for (case in cases) {
            open(case.module)
            // Tables label their add button differently from the other modules.
            tap(if (case.module == "Tables") "Add table" else "Add new")
            case.add.forEach { (label, value) -> fill(label, value) }
            save()
            noDialogs()
            // Narrows before Edit and Delete are tapped, because both need exactly one card on
            // screen.
            narrow(case.search, case.title)
            // Looks up the id by the first added value, e.g. name Lime juice, so the record can be
            // checked after it is edited and after it is deleted.
            val id = find(case.path, case.key, case.add.first().second)!!.text("id")
            if (case.edit != null) {
                tap("Edit")
                fill(case.edit.first, case.edit.second)
                save()
                noDialogs()
            } else {
                // Reservations are added and shown, not edited: Detail opens a read-only form.
                compose.onNode(hasText("Edit")).assertDoesNotExist()
                tap("Detail")
                compose.waitForText("2030-07-01T18:30")
                compose.onNode(hasText("Save") and inDialog).assertDoesNotExist()
                tap("Cancel")
            }
            // removeSuffix lets a number stored as 4.0 match the typed 4, while values such as 09
            // 555 pass through unchanged.
            assertEquals(case.module, case.edited, get("${case.path}/$id").asJsonObject.text(case.editedKey).removeSuffix(".0"))
            tap("Delete")
            // Delete first asks for confirmation by title; nothing is removed until Confirm is
            // tapped.
            compose.waitForText("Delete ${case.title}?")
            tap("Confirm")
            gone(case.title)
            // Checks the server, not only the screen, so a card that was hidden but not deleted
            // would fail here.
            assertEquals(case.module, null, find(case.path, "id", id))
        }
        // Settings is one record: edited, never added or deleted.
        open("Settings")
        /**
         * Settings shows one profile, with no Add new or Delete anywhere on it.
         */
        compose.waitForText("Restaurant profile")
        compose.onNode(hasText("Add new")).assertDoesNotExist()
        compose.onNode(hasText("Delete")).assertDoesNotExist()
        tap("Edit")
        fill("Shop name", "Harbour Bistro")
        save()
        noDialogs()
        compose.waitForText("Harbour Bistro")
        /**
         * Checks the server as well as the screen, which showed the new name after reloading.
         */
        assertEquals("Harbour Bistro", get("settings").asJsonObject.text("shopName"))
    }

    @Test
    fun formRulesAndWhatCannotBeDeleted() {
        // Places an active order on one table, so that table has no Delete button further on.
        newOrder(20, "busy", 60 to 1)
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")

        // Required fields, numbers, inline category and counter, and a boolean.
        open("Menu")
        tap("Add new")
        // Saving an empty form shows the first rule broken. Each save then reveals the next rule:
        // name, then a numeric price, then category.
        save()
        compose.waitForText("Name is required.")
        fill("Name", "Mohinga")
        fill("Price", "abc")
        save()
        compose.waitForText("Price must be a number.")
        fill("Price", "3")
        save()
        compose.waitForText("Category is required.")
        // A category created inline is selected in the form, which the wait for Soups in the
        // dialog confirms.
        tap("New category")
        compose.onNode(hasSetTextAction() and hasText("Category name")).performTextInput("Soups")
        tap("Add")
        compose.waitUntil(15_000) { shows(hasText("Soups") and hasClickAction() and inDialog) }
        tap("New counter")
        // onLast reaches the counter's Name field, because the menu form behind it also has a Name
        // field.
        compose.onAllNodes(hasSetTextAction() and hasText("Name")).onLast().performTextInput("Grill")
        tap("Add")
        compose.waitUntil(15_000) { shows(hasText("Grill") and hasClickAction() and inDialog) }
        compose.onNode(hasText("Soups") and hasClickAction() and inDialog).assertExists()
        // Available starts on, so one click stores isAvailable false.
        compose.onNode(isToggleable() and inDialog).performClick() // Available: off
        save()
        noDialogs()
        val soup = find("menuitems", "name", "Mohinga")!!
        // The server must hold the inline category and counter by name, and the boolean as false.
        assertEquals(listOf("Soups", "Grill", "false"), listOf(soup.text("categoryName"), soup.text("counterName"), soup.text("isAvailable")))

        // Choices and PINs: digits only, four of them; blank on edit keeps the PIN.
        open("Staff")
        tap("Add new")
        fill("Full name", "Su Su")
        fill("Waiter", "Cashier")
        val pin = "4-digit PIN (leave blank to keep existing PIN)"
        // 1a2 has three digits, so the PIN check fails.
        compose.onNode(hasSetTextAction() and hasText(pin)).performTextInput("1a2")
        save()
        compose.waitForText("Enter a 4-digit PIN.")
        // Letters are dropped and only four digits are kept: 98a765 is stored as 9876, which the
        // sign-in with 9876 below proves.
        compose.onNode(hasSetTextAction() and hasText(pin)).performTextReplacement("98a765")
        save()
        noDialogs()
        val staff = find("staffs", "fullName", "Su Su")!!
        assertEquals("Cashier", staff.text("role"))
        search("Su Su")
        // Saving the edit with the PIN left blank must keep 9876; the later sign-in would fail
        // otherwise.
        tap("Edit")
        fill("Phone", "09 4")
        save()
        noDialogs()
        // Signs in with a fresh Api as the new staff id, so it checks the stored PIN itself and
        // not the app's session.
        assertEquals("Su Su", runBlocking { Api(server.baseAddress).login(shop, staff.text("id").toInt(), "9876") }.fullName)

        // Dates and whole numbers.
        open("Expenses")
        tap("Add new")
        fill("Description", "Ice")
        fill("Category", "Bar")
        fill("Amount", "2")
        // 2024-02-30 does not exist, so it is rejected; 2024-02-29 passes because 2024 is a leap
        // year.
        fill("Date (YYYY-MM-DD)", "2024-02-30")
        save()
        compose.waitForText("Date (YYYY-MM-DD): enter a valid date.")
        fill("Date (YYYY-MM-DD)", "2024-02-29")
        save()
        noDialogs()
        assertEquals("2024-02-29", find("shopexpenses", "description", "Ice")!!.text("expenseDate"))

        // A table with an active order has no Delete; a floor with tables can't be deleted, an empty one can.
        open("Tables")
        compose.waitForText("Table 5")
        // The count reflects the table holding the busy order, which has no Delete button.
        assertEquals(4, compose.onAllNodes(hasText("Delete") and hasClickAction()).fetchSemanticsNodes().size)
        tap("Add table")
        // x is not a whole number, so saving fails, and Cancel closes the form without a record.
        fill("Table number", "x")
        save()
        compose.waitForText("Table number must be a whole number.")
        tap("Cancel")
        // Selecting a floor that holds tables shows why its Delete Floor button is disabled.
        tap("Ground floor")
        compose.waitForText("Move or remove this floor's tables before deleting it.")
        compose.onNode(hasText("Delete Floor")).assertIsNotEnabled()
        // The new floor is selected after saving, and having no tables, it can be deleted.
        tap("Add floor")
        fill("Floor name", "Garden")
        save()
        noDialogs()
        compose.waitForText("Garden has no tables yet.")
        compose.onNode(hasText("Delete Floor")).assertIsEnabled()
        tap("Delete Floor")
        tap("Confirm")
        gone("Garden")
        // The server no longer has the floor, not only the screen.
        assertEquals(null, find("floors", "name", "Garden"))
    }

    @Test
    fun menuCategoriesPagesPhotosAndRecipe() {
        // Adds twenty drinks in one category, with only Drink 16 unavailable, so the category runs
        // past one page.
        admin { (1..20).forEach { call("api/menuitems", shop, "POST", mapOf("name" to "Drink $it", "price" to 1, "categoryId" to 31, "isAvailable" to (it != 16))) } }
        // The uploaded image's address later serves as the remote image to import.
        val imported = admin { uploadImage(shop, png, "image/png") }
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        open("Menu")
        // The menu's page counter shows two pages before any tab is chosen.
        compose.waitForText("1 / 2")

        // Category tabs, 20 items a page.
        tap("Desserts")
        compose.waitForText("Mango sticky rice")
        gone("Iced lemon tea")
        tap("Drinks")
        compose.waitForText("Drink 18")
        exists("1 / 2")
        // Each card has one Ingredients button, so 20 of them means a full page of 20 items.
        assertEquals(20, compose.onAllNodes(hasText("Ingredients") and hasClickAction()).fetchSemanticsNodes().size)
        compose.onNode(hasText("Drink 19")).assertDoesNotExist()
        // Page 2 holds Drink 19 and Drink 20 while Drink 18 stays on page 1, so the order of items
        // decides what each page holds.
        compose.onNode(hasContentDescription("Next page")).performClick()
        compose.waitForText("Drink 20")
        exists("2 / 2")
        compose.onNode(hasText("Drink 18")).assertDoesNotExist()

        // Emptying the last page lands on the last page that exists, with its items.
        listOf("Drink 19", "Drink 20").forEach { name ->
            compose.onAllNodes(hasText("Delete") and hasClickAction()).onFirst().performClick()
            // Each pass deletes the first card on page 2, which is the named drink.
            compose.waitForText("Delete $name?")
            tap("Confirm")
            gone(name)
        }
        // Once page 2 is empty the screen falls back to page 1, and with one page left there is no
        // Next page button.
        compose.waitForText("Drink 18")
        compose.onNode(hasContentDescription("Next page")).assertDoesNotExist()

        // Availability is filtered by the server: Drink 16 of page 2 counts and shows with Mango sticky rice of page 1.
        compose.onAllNodes(hasText("All")).onFirst().performClick() // the category tabs come before the filters
        // Choosing the All category tab brings back items from every category, including desserts.
        compose.waitForText("Mango sticky rice")
        tap("Unavailable")
        // Drink 16 and Mango sticky rice share one page with no Next page. The server filters
        // before paging, so unavailable items from different pages end up together.
        compose.waitForText("Drink 16")
        exists("Mango sticky rice")
        compose.onNode(hasContentDescription("Next page")).assertDoesNotExist()
        // The last All is the availability filter's, which clears it before the photo steps.
        compose.onAllNodes(hasText("All")).onLast().performClick()

        // The photo: imported from an address, or a picked file checked for type and size.
        narrow("Tea leaf", "Tea leaf salad")
        // The photo dialog offers search by address and upload from a file.
        tap("Edit")
        tap("Search images")
        compose.onNode(hasSetTextAction() and hasText("Image address")).performTextInput(imported)
        // Matches the Upload button inside the dialog holding the address field, so the form's own
        // Upload button is not tapped.
        tap("Upload", hasAnyAncestor(isDialog() and hasAnyDescendant(hasText("Image address"))))
        compose.waitForText("Remove photo")
        save()
        noDialogs()
        val importedUrl = find("menuitems", "name", "Tea leaf salad")!!.text("imageUrl")
        // The server keeps its own copy under uploads, so the stored address differs from the one
        // typed.
        assertTrue(importedUrl != imported && importedUrl.startsWith(server.baseAddress + "/uploads/"))
        tap("Edit")
        tap("Upload", inDialog)
        // A gif is rejected by its type before any upload, and the form stays open.
        pick(picked("anim.gif", png))
        compose.waitForText("Choose a JPEG, PNG or WebP image.")
        tap("Upload", inDialog)
        // 10 * 1024 * 1024 + 1 is 10,485,761 bytes, one byte over the limit, so the size check
        // fails.
        pick(picked("huge.png", ByteArray(10 * 1024 * 1024 + 1)))
        compose.waitForText("Choose an image smaller than 10 MB.")
        tap("Upload", inDialog)
        pick(picked("photo.png", png))
        // A valid image clears the earlier error.
        gone("Choose an image smaller than 10 MB.")
        save()
        noDialogs()
        val uploaded = find("menuitems", "name", "Tea leaf salad")!!.text("imageUrl")
        assertTrue(uploaded != importedUrl && uploaded.startsWith(server.baseAddress + "/uploads/"))
        // The uploaded photo is cached locally with the same bytes that were picked.
        assertArrayEquals(png, RestaurantImageCache.cachedFile(compose.activity, uploaded)!!.readBytes())

        // The recipe: units offered fit the chosen item's stock unit.
        narrow("Chicken fried", "Chicken fried rice")
        // Chicken fried rice starts with two ingredients, at 150 g and 200 g.
        tap("Ingredients")
        compose.waitForText("150 g per serving")
        // Each click removes the first remaining ingredient, so two clicks remove both.
        compose.onAllNodes(hasContentDescription("Remove")).onFirst().performClick()
        compose.onAllNodes(hasContentDescription("Remove")).onFirst().performClick()
        gone("200 g per serving")
        // The label is matched exactly, leading spaces included.
        tap("  Add ingredient")
        val item = hasSetTextAction() and hasText("Inventory item")
        // Typing part of a name shows suggestions in a popup, where Lemons is picked.
        compose.onNode(item).performTextInput("Lem")
        tap("Lemons", hasAnyAncestor(isPopup()))
        compose.waitForText("Stock unit: each")
        // Lemons are counted in each, so the unit dropdown offers only each and no kg.
        tap("each")
        compose.onNode(hasText("each") and hasAnyAncestor(isPopup())).assertExists()
        compose.onNode(hasText("kg") and hasAnyAncestor(isPopup())).assertDoesNotExist()
        // Picking each closes the popup before the item is changed.
        tap("each", hasAnyAncestor(isPopup()))
        compose.onNode(item).performTextReplacement("Ric")
        // Rice is stocked in kg, so the units offered change and g can be picked.
        tap("Rice", hasAnyAncestor(isPopup()))
        compose.waitForText("Stock unit: kg")
        tap("kg")
        tap("g", hasAnyAncestor(isPopup()))
        fill("Quantity per serving", "50")
        // The first save closes the ingredient form and lists the new line; the second save stores
        // the recipe.
        save()
        compose.waitForText("50 g per serving")
        save()
        noDialogs()
        val recipe = find("menuitems", "name", "Chicken fried rice")!!.getAsJsonArray("ingredients").map { it.asJsonObject }
        // quantity formats the stored number, so a value of 50 reads as 50 next to its unit.
        assertEquals(listOf("Rice 50 g"), recipe.map { "${it.text("inventoryItemName")} ${quantity(it.text("quantity"))} ${it.text("unit")}" })
    }

    @Test
    fun ordersDetailItemsTableStatusExpensesCheckoutAndPrint() {
        // Starts with two lines: two of item 60 and one of item 61.
        val order = newOrder(20, "first", 60 to 2, 61 to 1)
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        open("Orders")
        compose.waitForText("Table 1")
        // Reopens the order each time, because every save closes the dialogs and reloads.
        fun detail() {
            tap("Detail")
            compose.waitForText("Order #$order")
        }
        // Reads the lines back from the server as name and quantity, e.g. Iced lemon tea 2.
        fun lines() = get("orders/$order").asJsonObject.getAsJsonArray("orderItems").map {
            it.asJsonObject.let { line -> "${line.text("menuItemName")} ${line.text("quantity")}" }
        }

        detail()
        // The 2x on the first line shows the ordered quantity in the detail.
        compose.onNode(hasText("2x") and inDialog).assertExists()
        tap("Add item")
        fill("Menu item", "Iced lemon tea")
        fill("Quantity", "2")
        save()
        noDialogs()
        assertEquals(listOf("Chicken fried rice 2", "Tea leaf salad 1", "Iced lemon tea 2"), lines())
        detail()
        // The first Edit belongs to the first line, Chicken fried rice.
        compose.onAllNodes(hasText("Edit") and inDialog).onFirst().performClick()
        fill("Quantity", "3")
        save()
        noDialogs()
        assertEquals("Chicken fried rice 3", lines().first())
        detail()
        // The first Remove is the first line's; the prompt names it before Confirm.
        compose.onAllNodes(hasText("Remove") and inDialog).onFirst().performClick()
        compose.waitForText("Remove Chicken fried rice?")
        tap("Confirm")
        noDialogs()
        assertEquals(listOf("Tea leaf salad 1", "Iced lemon tea 2"), lines())

        detail()
        tap("Move table")
        // The dropdown shows the current table, Table 1, and Table 3 is picked from it.
        fill("Table 1", "Table 3")
        save()
        noDialogs()
        detail()
        tap("Status")
        // The status dropdown shows the current status, Pending, and Ready is picked from it.
        fill("Pending", "Ready")
        save()
        noDialogs()
        get("orders/$order").asJsonObject.let { assertEquals("22 Ready", "${it.text("tableId")} ${it.text("status")}") }

        detail()
        tap("Add expense")
        fill("Description", "Ice")
        fill("Amount", "2")
        save()
        noDialogs()
        detail()
        tap("Add expense")
        fill("Description", "Napkins")
        fill("Amount", "1")
        save()
        noDialogs()
        detail()
        // The last Remove is the last expense, Napkins, so only Ice stays on the order.
        compose.onAllNodes(hasText("Remove") and inDialog).onLast().performClick()
        compose.waitForText("Remove Napkins?")
        tap("Confirm")
        noDialogs()
        assertEquals(listOf("Ice"), get("orders/$order").asJsonObject.getAsJsonArray("expenses").map { it.asJsonObject.text("description") })

        // Checkout: items 9.00 less 10%, plus the expense and charges, plus 10% tax.
        detail()
        tap("Checkout", inDialog)
        compose.waitForText("Grand total")
        // 150% is outside 0 to 100, so an error shows and Complete stays disabled until the rate
        // is valid.
        fill("Discount %", "150")
        compose.waitForText("Enter valid non-negative charges and rates from 0 to 100%.")
        compose.onNode(hasText("Complete")).assertIsNotEnabled()
        fill("Discount %", "10")
        fill("Table charge", "1")
        fill("Service charge", "2")
        fill("Tax rate %", "10")
        // Items 9.00 less 10% is 8.10. Adding the 2 expense, the 1 table charge and the 2 service
        // charge gives 13.10, and 10% tax gives 14.41.
        compose.waitForText("$ 14.41")
        tap("Complete")
        noDialogs()
        get("orders/$order").asJsonObject.let {
            assertEquals("Completed 14.41", "${it.text("status")} ${it.text("totalAmount")}")
            // quantity formats each stored value so it compares with what was typed.
            assertEquals(listOf("1", "2", "10", "10"), listOf("tableCharge", "serviceCharge", "discountPercent", "taxRate").map { key -> quantity(it.text(key)) })
        }
        // A completed order is closed: Print opens the print dialog.
        detail()
        // A completed order takes no more items.
        compose.onNode(hasText("Add item")).assertDoesNotExist()
        tap("Print", inDialog)
        compose.waitForText("Print invoice")
        tap("Close")

        // A takeaway order takes a delivery fee; Complete & print prints the receipt.
        val takeaway = newOrder(null, "second", 62 to 1)
        // The takeaway was created on the server, so the list reloads and the search finds it by
        // its notes.
        refresh()
        search("second")
        compose.waitForText("Takeaway")
        tap("Detail")
        tap("Checkout", inDialog)
        fill("Delivery fee", "1")
        // Completes the order and opens the print dialog in one step.
        tap("Complete & print")
        compose.waitForText("Print invoice")
        get("orders/$takeaway").asJsonObject.let { assertEquals("Completed 1", "${it.text("status")} ${quantity(it.text("deliveryFee"))}") }
        tap("Close")
    }

    @Test
    fun settingsSetTheLogoAndLanguageAndA401SignsOut() {
        compose.signIn("Aye Admin", "1111")
        compose.waitForText("Daily summary")
        open("Settings")
        compose.waitForText("Restaurant profile")
        // Image opens the system picker; the picked logo goes to the server's uploads.
        tap("Image")
        pick(picked("logo.png", png))
        // Polls the server until the logo's address points to the uploads.
        compose.waitUntil(15_000) { get("settings").asJsonObject.text("logoUrl").startsWith(server.baseAddress + "/uploads/") }
        noDialogs()

        // The server forgets every session: the next save signs the user out.
        val port = server.port
        server.stop()
        server = StubServer.start(port)
        tap("Edit")
        // A save with an unknown session returns 401, and the app goes back to the account
        // chooser.
        save()
        compose.waitForText("Choose your account")
        compose.onNode(hasText("Restaurant profile")).assertDoesNotExist()

        // The first Aye Admin node is picked, then the last, before the PIN is entered.
        compose.onAllNodes(hasText("Aye Admin")).onFirst().performClick()
        compose.onAllNodes(hasText("Aye Admin")).onLast().performClick()
        compose.onNode(hasSetTextAction() and hasText("PIN")).performTextInput("1111")
        tap("Sign in")
        compose.waitForText("Daily summary")
        open("Settings")
        tap("Edit")
        // The language dropdown shows en-US and switches to my-MM.
        fill("en-US", "my-MM")
        save()
        val prefs = compose.activity.getSharedPreferences("versa_waiter", Context.MODE_PRIVATE)
        // The app writes the language to the versa_waiter preferences, checked here by polling.
        compose.waitUntil(15_000) { prefs.getString("language", "") == "my-MM" }
        assertEquals("my-MM", get("settings").asJsonObject.text("language"))
        // The view model's state must carry the new language as well as the server and the
        // preferences.
        assertEquals("my-MM", ViewModelProvider(compose.activity)[WaiterViewModel::class.java].ui.value.language)
        // Clears the app locales set by the language change, so they do not carry into later
        // tests.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())
    }
}
