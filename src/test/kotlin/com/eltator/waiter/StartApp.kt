/*
 * Runs the app once against a local stub server and records its first screen. The stub starts in a
 * field initializer, so it is already listening, and its address is already in the "versa.api"
 * system property, before the compose rule launches MainActivity. The test then waits for Compose
 * to go idle, reads the texts, draws the window to a PNG and stops the stub.
 */
package com.eltator.waiter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: starts the stub restaurant server on this machine, launches
 * MainActivity under Robolectric pointed at it, prints the first screen's visible texts and saves
 * a screenshot to target/start-screen.png. Not a test; run through JUnitCore (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    private val server = stubs.StubServer.start(System.getProperty("stub.port")?.toIntOrNull() ?: 0)
        .also { System.setProperty("versa.api", it.baseAddress) }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        println("Stub restaurant server: ${server.baseAddress}")
        // Walks each root's semantics tree level by level. generateSequence begins with the root,
        // then yields all children of the previous level, and it ends when a level comes back
        // empty because ifEmpty turns that into null.
        val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
            generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }
        }
        println("Visible texts: " + texts.joinToString(" | "))
        // Runs pending main-looper work so the views are laid out before they are drawn into the
        // bitmap.
        shadowOf(Looper.getMainLooper()).idle()
        val decor = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.stop()
    }
}
