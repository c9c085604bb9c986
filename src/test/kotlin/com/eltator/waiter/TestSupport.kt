/*
 * Helpers for Compose UI tests run under Robolectric against the local stub server. startStub
 * starts a StubServer and puts its base address in the system property "versa.api". signIn fills
 * in the login screen in order, waiting for each screen's text before touching it. PrintJobs
 * shadows PrintManager and collects every print call in one shared list.
 */
package com.eltator.waiter

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubs.StubServer

/** Starts a fresh stub restaurant server on this machine and points the app's Api at it. */
fun startStub(): StubServer = StubServer.start().also { System.setProperty("versa.api", it.baseAddress) }

/** Waits until a node with this text shows. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 30_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty() }

/** Signs in through the login screen as a user does: shop, Continue, account, PIN, Sign in. */
fun ComposeTestRule.signIn(account: String, pin: String, shop: String = "demo_shop") {
    waitForText("Continue")
    onNode(hasSetTextAction() and hasText("Shop")).performTextInput(shop)
    onNodeWithText("Continue").performClick()
    waitForText("Choose your account")
    // The account button shows the first member; its menu lists them all after it.
    onAllNodes(hasText("Aye Admin")).onFirst().performClick()
    // When the account is also the first member, for example "Aye Admin", two nodes match, and
    // onLast picks the menu entry rather than the button.
    onAllNodes(hasText(account)).onLast().performClick()
    onNode(hasSetTextAction() and hasText("PIN")).performTextInput(pin)
    onNodeWithText("Sign in").performClick()
}

/** Records the jobs that the app hands to Android's print service. */
@Implements(PrintManager::class)
class PrintJobs {
    class Job(val name: String, val adapter: PrintDocumentAdapter, val attributes: PrintAttributes)

    @Implementation
    fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        /**
         * The !! throws if the app passes null attributes. Returning null means the app gets no
         * PrintJob to follow.
         */
        sent += Job(printJobName, documentAdapter, attributes!!)
        return null
    }

    companion object {
        /**
         * The list is thread-safe and lives in the companion, so every shadow instance and the
         * test read the same records. The records stay until something clears the list.
         */
        val sent = CopyOnWriteArrayList<Job>()
    }
}
