package com.eltator.waiter

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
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
    onAllNodes(hasText(account)).onLast().performClick()
    onNode(hasSetTextAction() and hasText("PIN")).performTextInput(pin)
    onNodeWithText("Sign in").performClick()
}
