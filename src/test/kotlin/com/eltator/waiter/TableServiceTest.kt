package com.eltator.waiter

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TableServiceTest {
    private val server = startStub()

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @After
    fun stop() = server.stop()

    @Test
    fun waiterSignsInAndSeesTheShopTables() {
        compose.signIn("Win Waiter", "3333")
        compose.waitForText("Table 1")
        compose.waitForText("demo_shop")
    }
}
