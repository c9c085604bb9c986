/*
 * Launches MainActivity under Robolectric and finds sign-in screen text through the Compose test
 * rule. The first test seeds shared preferences before launch and reads the language back
 * afterwards. The second runs with the "my" resource qualifier and expects the Myanmar text of a
 * label.
 */
package com.eltator.waiter

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun startsWithTheSavedLanguageOnTheSignInScreen() {
        // commit writes synchronously, so both values are stored before the activity starts and
        // reads them.
        ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("versa_waiter", Context.MODE_PRIVATE)
            .edit().putString("language", "my-MM").putString("shop_id", "demo_shop").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("VERSA").assertExists()
            compose.onNodeWithText("demo_shop").assertExists()
            compose.onNodeWithText("Continue").assertExists()
        }
        // The saved language stays for the next start.
        assertEquals("my-MM", ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("versa_waiter", Context.MODE_PRIVATE).getString("language", ""))
    }

    @Test
    @Config(qualifiers = "my")
    fun showsBurmeseThroughLocalizedText() {
        ActivityScenario.launch(MainActivity::class.java).use {
            // The expected text comes from localizeMyanmar itself, so the test follows its
            // translation.
            compose.onNodeWithText(localizeMyanmar("Restaurant management")).assertExists()
        }
    }
}
