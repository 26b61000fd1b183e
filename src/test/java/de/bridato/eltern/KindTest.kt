/*
 * Drives the Mein-Kind tab of MainActivity, either in demo mode entered from the setup screen or
 * against TestServer with primed me and consents replies. Both paths end in oeffnen(), which waits
 * for the tab, clicks the last matching node and waits for the consent hint that marks the tab as
 * loaded. Tests then tap through performScrollTo so that controls below the visible area are
 * reachable. They answer started pickers through Robolectric's activity shadow and check the
 * request bodies the server recorded. ende() closes the activity and stops the demo so that the
 * next test starts fresh.
 */
package de.bridato.eltern

import android.app.Activity
import android.app.AlarmManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlarmManager

/** Mein-Kind-Tab durch MainActivity: in der Demo und gegen den TestServer. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@OptIn(ExperimentalTestApi::class)
class KindTest {
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    /**
     * Every test must call amServer or inDemo first; otherwise ende() throws when it reads app.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * Demo.beenden() runs after every test, including server tests that never entered the demo.
     */
    @After fun ende() { app.close(); Demo.beenden() }

    /**
     * JSON for one child with a fixed last name and group. For example, kind(8, "Ben") is shown as
     * Ben Sonne, which kindWechseln taps.
     */
    private fun kind(id: Int, name: String, gender: String = "w") =
        """{"id": $id, "first_name": "$name", "last_name": "Sonne", "group": "Igel", "gender": "$gender"}"""
    /**
     * current_child_id equals the main child's id. children defaults to an empty list, which means
     * a single child.
     */
    private fun me(id: Int = 7, name: String = "Mia", gender: String = "w", children: String = "[]") =
        """{"child": ${kind(id, name, gender)}, "children": $children, "current_child_id": $id}"""

    /**
     * Defaults to one child, Mia, with photo consent given. The replies are set after the reset
     * and before the launch.
     */
    private fun amServer(me: String = me(), consents: String = """{"photo_consent": true}""") {
        TestServer.reset()
        TestServer.answer("GET", "/kita/parent/me", me)
        TestServer.answer("GET", "/kita/parent/consents", consents)
        app = TestServer.launch()
        oeffnen()
    }

    private fun inDemo() {
        app = ActivityScenario.launch(MainActivity::class.java)
        tippe(T(R.string.setup_demo))
        oeffnen()
    }

    private fun oeffnen() {
        warte(T(R.string.tab_mein_kind))
        // When the label appears more than once, the last match is clicked.
        rule.onAllNodesWithText(T(R.string.tab_mein_kind)).onLast().performClick()
        warte(T(R.string.kind_einwilligung_hinweis))
    }

    private fun warte(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls first so items below the visible area can be clicked. onNodeWithText fails when the
     * text matches more than one node.
     */
    private fun tippe(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Die Galerie des Geräts: das Ergebnis der gestarteten Auswahl mit einem kleinen PNG beantworten. */
    private fun bildWaehlen() {
        // No such file exists; the shadow content resolver serves the PNG bytes for this URI.
        val uri = Uri.parse("content://galerie/bild.png")
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        app.onActivity { a ->
            shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png))
            val gestartet = shadowOf(a).nextStartedActivityForResult
            // Checks that a picker was started with ACTION_GET_CONTENT. The access throws when
            // nothing was started, because the value is then null.
            assertEquals(Intent.ACTION_GET_CONTENT, gestartet.intent.action)
            shadowOf(a).receiveResult(gestartet.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }

    @Test fun kinddatenEinwilligungenUndAbholer() {
        inDemo()
        rule.onNodeWithText(T(R.string.demo_kind_vorname) + " " + T(R.string.demo_familie_name)).assertExists()
        rule.onNodeWithText(T(R.string.demo_gruppe)).assertExists()
        rule.onNodeWithText(T(R.string.kind_alter, T(R.string.kind_jahre, 4))).assertExists()
        rule.onNodeWithText("⚠️ " + T(R.string.demo_allergie)).assertExists()
        // Demo: Fotos, interne Doku, Ausflüge, Notfallmedikation erlaubt; Aushang, Presse nicht; zwei nicht erfasst
        assertEquals(4, rule.onAllNodesWithText(T(R.string.kind_erlaubt)).fetchSemanticsNodes().size)
        assertEquals(2, rule.onAllNodesWithText(T(R.string.kind_nicht_erlaubt)).fetchSemanticsNodes().size)
        // Consents with no recorded value show a dash.
        assertEquals(2, rule.onAllNodesWithText("–").fetchSemanticsNodes().size)
        rule.onNodeWithText(T(R.string.demo_abholer1)).assertExists()
    }

    @Test fun profilfotoWirdHochgeladen() {
        amServer()
        TestServer.answer("POST", "/kita/parent/child-photo")
        tippe(T(R.string.kind_profilfoto))
        bildWaehlen()
        warte(T(R.string.kind_foto_gespeichert))
        // Whatever format was picked, the upload carries the image as a JPEG data URL.
        assertTrue(TestServer.bodies("POST", "/kita/parent/child-photo").single().contains("data:image/jpeg;base64,"))
    }

    @Test fun profilfotoUploadFehler() {
        amServer()
        // Only the code is set, so the error reply has the default body and the generic upload
        // error shows.
        TestServer.answer("POST", "/kita/parent/child-photo", code = 500)
        tippe(T(R.string.kind_profilfoto))
        bildWaehlen()
        warte(T(R.string.kind_foto_upload_fehler))
    }

    @Test fun profilfotoOhneEinwilligung() {
        amServer(consents = """{"photo_consent": false}""")
        tippe(T(R.string.kind_profilfoto))
        warte(T(R.string.kind_foto_nicht_moeglich))
        // Without photo consent, no picker is started at all.
        app.onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
    }

    @Test fun geschlechtWirdGespeichertUndNeuGeladen() {
        amServer()
        TestServer.answer("POST", "/kita/parent/child-gender")
        // The me reply is swapped before the tap, so the reload after saving returns gender m and
        // the boy button shows as selected.
        TestServer.answer("GET", "/kita/parent/me", me(gender = "m"))
        tippe(T(R.string.kind_junge))
        rule.waitUntil(5000) { rule.onAllNodes(hasText(T(R.string.kind_junge)) and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // The gender is sent as a JSON string, hence the quotes.
        assertTrue(TestServer.bodies("POST", "/kita/parent/child-gender").single().contains("\"m\""))
    }

    @Test fun aenderungAnfrageAlsPostfachNachricht() {
        amServer()
        TestServer.answer("POST", "/kita/parent/messages")
        tippe(T(R.string.kind_aenderung_anfragen))
        warte(T(R.string.kind_anfrage_senden))
        // The field is found by its prefilled template text. The body must then hold the template,
        // the typed line and the subject.
        rule.onNodeWithText(T(R.string.kind_anfrage_vorlage), substring = true).performTextInput("Allergie: Milch")
        rule.onNodeWithText(T(R.string.kind_anfrage_senden)).performClick()
        warte(T(R.string.kind_anfrage_gesendet))
        val body = TestServer.bodies("POST", "/kita/parent/messages").single()
        assertTrue(body.contains(T(R.string.kind_anfrage_vorlage)) && body.contains("Allergie: Milch") && body.contains(T(R.string.kind_anfrage_betreff)))
    }

    @Test fun aenderungAnfrageFehlerWirdGezeigt() {
        amServer()
        // The detail text of the 500 reply must be shown.
        TestServer.answer("POST", "/kita/parent/messages", """{"detail": "Postfach voll"}""", code = 500)
        tippe(T(R.string.kind_aenderung_anfragen))
        warte(T(R.string.kind_anfrage_senden))
        rule.onNodeWithText(T(R.string.kind_anfrage_senden)).performClick()
        warte("Postfach voll")
    }

    @Test fun erinnerungSchaltetAlarmeAbUndAn() {
        inDemo()
        lateinit var alarme: ShadowAlarmManager
        app.onActivity { alarme = shadowOf(it.getSystemService(AlarmManager::class.java)) }
        // The reminder switch is the tab's only toggleable node. The first click turns reminders
        // off.
        val schalter = rule.onNode(isToggleable()).performScrollTo()
        schalter.performClick()
        rule.waitForIdle()
        assertFalse(Erinnerungen.aktiv)
        schalter.performClick()
        // Demo: drei kommende Schließtage, je ein Alarm am Vortag
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); alarme.scheduledAlarms.size == 3 }
        schalter.performClick()
        // Switching off again must cancel all three alarms.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); alarme.scheduledAlarms.isEmpty() }
    }

    @Test fun kindWechseln() {
        // Two children. After the switch, the me reply names Ben as the current child.
        val beide = "[${kind(7, "Mia")}, ${kind(8, "Ben")}]"
        amServer(me = me(children = beide))
        TestServer.answer("POST", "/kita/parent/switch-child")
        TestServer.answer("GET", "/kita/parent/me", me(8, "Ben", children = beide))
        tippe("Ben Sonne")
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Ben Sonne") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
        // The child id is sent as the string "8".
        assertTrue(TestServer.bodies("POST", "/kita/parent/switch-child").single().contains("\"8\""))
    }

    @Test fun portfolioOeffnen() {
        inDemo()
        tippe(T(R.string.kind_portfolio_ansehen))
        warte(T(R.string.demo_portfolio1))
    }
}
