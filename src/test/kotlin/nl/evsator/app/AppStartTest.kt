/*
 * Starts the app in Robolectric against the stub server and checks that the first station's name
 * reaches the screen. Once it shows, the window is drawn into a PNG and the semantics texts are
 * written next to it. The assertion runs on that same text list. screenTexts flattens the unmerged
 * semantics tree for other tests as well.
 */
package nl.evsator.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.TestServer

/**
 * The start: StApp and MainActivity from the launcher intent against the stub server; waits until
 * the server's stations show, then writes the screen as target/start/screen.png and its texts as
 * target/start/screen.txt.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun startShowsTheServersStations() {
        val first = TestServer.server.st.stations.first().name
        launchMain().use { sc ->
            compose.waitUntil(30_000) {
                compose.onAllNodesWithText(first, substring = true).fetchSemanticsNodes().isNotEmpty()
            }
            // The path is relative to the working directory, and mkdirs does nothing if the folder
            // already exists.
            val out = File("target/start").apply { mkdirs() }
            sc.onActivity { a ->
                val v = a.window.decorView
                // At xxhdpi (3×), a window 411 dp wide gives a bitmap about 1233 px wide.
                val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
                v.draw(Canvas(bmp))
                File(out, "screen.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            val texts = screenTexts(compose)
            File(out, "screen.txt").writeText(texts.joinToString("\n"))
            // The check runs on the collected list, so the saved text file and the assertion
            // always agree.
            assertTrue(texts.any { first in it })
        }
    }
}

/** Every text and content description on the screen, in tree order. */
fun screenTexts(compose: ComposeTestRule): List<String> {
    val out = mutableListOf<String>()
    // Depth-first with the parent before its children, so the output follows tree order.
    fun walk(n: SemanticsNode) {
        n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { out += it }
        n.children.forEach(::walk)
    }
    // The unmerged tree is used so that texts merged into a parent still appear as separate
    // entries.
    walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return out
}
