/*
 * Runs MainActivity under Robolectric with a fixed German locale and screen size, and can fill in
 * the setup and login screens from system properties. The companion's static initializer runs when
 * the class loads, before the rule or any instance exists, so the trust-store property is already
 * set when the app makes its first HTTPS call. start() chains type() and press() for each step.
 * show() always runs afterwards, even when a step throws or times out, so the texts and a picture
 * of whatever screen was reached are still produced.
 */
package de.bridato.eltern

import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here, where Robolectric is its Android host (not a test; see README): launches
 * MainActivity, optionally types -Dserver=HOST:PORT on the setup screen and logs in with
 * -Demail/-Dpassword, then prints the texts on screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de-w411dp-h891dp")
class AppStart {
    companion object {
        /**
         * Runs once per JVM when the class loads. When the file is missing, the JVM keeps its
         * default trust store and nothing else changes.
         */
        init {
            // The stand-in server's certificate (stubs/KitaServer.java writes this trust store).
            val stub = File("target/kita-stub/truststore.p12")
            if (stub.exists()) System.setProperty("javax.net.ssl.trustStore", stub.absolutePath)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @get:Rule val app = createAndroidComposeRule<MainActivity>(Dispatchers.Main)

    /**
     * Targets the index-th node that accepts text input, in semantics-tree order. start() relies
     * on 0 being the first field on a screen and 1 the second. The call throws if there are fewer
     * editable nodes than that.
     */
    private fun type(index: Int, text: String) = app.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /** Presses the button [id] and waits until the text [next] shows. */
    private fun press(id: Int, next: Int) {
        // Clicks the first matching node, so a label that appears twice hits the earlier one. It
        // then blocks for up to 30 seconds until the next screen's text exists, and fails with a
        // timeout otherwise.
        app.onAllNodesWithText(T(id))[0].performClick()
        app.waitUntil(30_000) { app.onAllNodesWithText(T(next)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun start() {
        try {
            // Each step runs only when its property is given, so without -Dserver the setup screen
            // stays as it is. A missing -Dpassword is typed as an empty string.
            System.getProperty("server")?.let { type(0, it); press(R.string.setup_los_gehts, R.string.login_anmelden) }
            System.getProperty("email")?.let { type(0, it); type(1, System.getProperty("password") ?: ""); press(R.string.login_anmelden, R.string.tab_mehr) }
        } finally { show() }
    }

    /** Prints the texts on screen and writes the picture. */
    private fun show() {
        // The fixed pause gives pending network replies time to arrive before waitForIdle settles
        // the UI for reading.
        Thread.sleep(1500); app.waitForIdle()
        // Collects texts depth first, a node's own text before its children's. The printed order
        // therefore follows the semantics tree, not the on-screen position.
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap(::texts)
        texts(app.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        val view = app.activity.window.decorView
        // Sized from the decor view, so the picture covers the whole window at its measured pixel
        // size. NATIVE graphics mode is what lets draw() render real pixels.
        val bild = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bild))
        // The quality argument has no effect for lossless PNG. The file is overwritten on each
        // run, and the target directory must already exist.
        File("target/app-start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Bild: target/app-start.png")
    }
}
