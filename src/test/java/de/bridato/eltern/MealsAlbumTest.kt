/*
 * Walks through the Mehr sections for the menu, meal money, cookbook, portfolio and photo album in
 * MainActivity, either in demo mode or against TestServer with GET replies given as path-to-body
 * pairs. oeffne() waits for the Mehr tab, clicks its last match and then the section's label.
 * tippe() always takes the last match and scrolls to it before clicking. warteAufServer() keeps
 * the main looper running while polling the server's recorded requests. ende() closes the
 * activity, stops the demo and resets Coil, so an image loader set by one test does not carry over
 * to the next.
 */
package de.bridato.eltern

import android.os.Looper
import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.ImageLoader
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Mehr-Bereiche Essensplan, Essensgeld, Kochbuch, Portfolio und Fotoalbum durch MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MealsAlbumTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var app: ActivityScenario<MainActivity>

    @After fun ende() { app.close(); Demo.beenden(); Coil.reset() }

    private fun oeffne(bereich: Int) {
        warte(T(R.string.tab_mehr))
        rule.onAllNodesWithText(T(R.string.tab_mehr)).onLast().performClick()
        tippe(T(bereich))
    }

    private fun amServer(bereich: Int, vararg antworten: Pair<String, String>) {
        TestServer.reset()
        // Only GET replies are primed here. Tests prime POST and error replies themselves after
        // amServer returns.
        for ((pfad, body) in antworten) TestServer.answer("GET", pfad, body)
        app = TestServer.launch()
        oeffne(bereich)
    }

    private fun inDemo(bereich: Int) {
        app = ActivityScenario.launch(MainActivity::class.java)
        tippe(T(R.string.setup_demo))
        oeffne(bereich)
    }

    /** Wartet auf den Server; die Hauptschleife läuft dabei weiter. */
    private fun warteAufServer(bedingung: () -> Boolean) =
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); bedingung() }

    private fun warte(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * With several matches the last one is used, and it is scrolled into view before the click.
     */
    private fun tippe(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    private fun anzahl(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * Two decimals in the app's locale, so 16.5 becomes 16,50 € where the decimal separator is a
     * comma.
     */
    private fun euro(betrag: Double) = String.format(Sprachen.locale, "%.2f €", betrag)

    /**
     * Only weekday keys, mo to fr, are given; weekend days have no entry.
     */
    private val menu = """{"menu": {"mo": "Spätzle", "di": "Linsen", "mi": "Fisch", "do": "Pizza", "fr": "Suppe"}}"""
    /**
     * One day not yet signed up. Daily billing offers the yes/no sign-up, while monthly billing
     * does not (see ohneTagesabrechnungKeineAnmeldung).
     */
    private fun anmeldung(modus: String) = """{"billing_mode": "$modus", "monthly_amount": 80, "days": [{"date": "2030-01-07", "participating": false}]}"""

    @Test fun essensplanWocheUndTaeglicheAnmeldung() {
        amServer(R.string.mehr_essensplan, "/kita/parent/menu" to menu, "/kita/parent/meals/signup" to anmeldung("daily"))
        TestServer.answer("POST", "/kita/parent/meals/signup")
        warte("Suppe")
        listOf("Spätzle", "Linsen", "Fisch", "Pizza").forEach { rule.onAllNodesWithText(it).onLast().assertExists() }
        // Heute: das Gericht des Wochentags, am Wochenende der Hinweis
        if (MenuHelper.todayKey() == null) rule.onNodeWithText(T(R.string.essen_kein_plan_heute)).assertExists()
        else rule.onNodeWithText("HEUTE").assertExists()
        warte(T(R.string.essen_isst_mit))
        // Yes and then no post twice for the same day, 2030-01-07.
        tippe(T(R.string.allg_ja))
        warteAufServer { TestServer.bodies("POST", "/kita/parent/meals/signup").size == 1 }
        tippe(T(R.string.allg_nein))
        warteAufServer { TestServer.bodies("POST", "/kita/parent/meals/signup").size == 2 }
        // The destructuring needs at least two bodies. The later count of three GETs is the first
        // load plus one reload per change.
        val (ja, nein) = TestServer.bodies("POST", "/kita/parent/meals/signup")
        assertTrue(ja.contains("\"2030-01-07\"") && ja.contains("\"participating\":true"))
        assertTrue(nein.contains("\"participating\":false"))
        // Nach jeder Änderung wird die Anmeldung neu geladen
        warteAufServer { TestServer.bodies("GET", "/kita/parent/meals/signup").size == 3 }
    }

    @Test fun anmeldungFehlerWirdGezeigt() {
        amServer(R.string.mehr_essensplan, "/kita/parent/menu" to menu, "/kita/parent/meals/signup" to anmeldung("daily"))
        // The 400 reply's detail text must be shown.
        TestServer.answer("POST", "/kita/parent/meals/signup", """{"detail": "Tag ist geschlossen"}""", code = 400)
        warte(T(R.string.essen_isst_mit))
        tippe(T(R.string.allg_ja))
        warte("Tag ist geschlossen")
    }

    @Test fun ohneTagesabrechnungKeineAnmeldung() {
        amServer(R.string.mehr_essensplan, "/kita/parent/menu" to """{"menu": {}}""", "/kita/parent/meals/signup" to anmeldung("monthly"))
        warte(T(R.string.essen_kein_wochenplan))
        // Settling first ensures the sign-up reply has been handled. Otherwise a zero count could
        // only mean it had not loaded yet.
        rule.waitForIdle()
        assertEquals(0, anzahl(T(R.string.essen_isst_mit)))
    }

    @Test fun essensgeldAufladenUndBuchungenNeuesteZuerst() {
        // The server lists the oldest booking first. The screen must put the 5 January meal above
        // the 1 January top-up.
        val buchungen = """[{"date": "2030-01-01T08:00", "type": "topup", "amount": 20},
            {"date": "2030-01-05T12:00", "type": "meal", "amount": -3.5}]"""
        fun geld(stand: Double) = """{"balance": $stand, "meal_price": 3.5, "paypal_enabled": true, "transactions": $buchungen}"""
        amServer(R.string.mehr_essensgeld, "/kita/parent/meals" to geld(16.5), "/kita/parent/meals/signup" to anmeldung("daily"))
        warte(euro(16.5))
        warte(String.format(Sprachen.locale, T(R.string.geld_pro_mahlzeit), 3.5))
        // Reads a node's y position in root coordinates, where smaller means higher on the screen.
        val oben = { t: String -> rule.onNodeWithText(t).fetchSemanticsNode().positionInRoot.y }
        assertTrue(oben(T(R.string.geld_zeile, "2030-01-05", T(R.string.geld_mahlzeit))) <
            oben(T(R.string.geld_zeile, "2030-01-01", T(R.string.geld_aufladung))))
        TestServer.answer("POST", "/kita/parent/meals/topup")
        // The reload after topping up returns 66.5, which is the old 16.5 plus the 50 chosen.
        TestServer.answer("GET", "/kita/parent/meals", geld(66.5))
        tippe("50 €")
        tippe(T(R.string.geld_paypal))
        warte(T(R.string.geld_aufladen_frage, 50))
        // Confirms with the last matching node, which is the button in the confirmation dialog.
        rule.onAllNodesWithText(T(R.string.geld_aufladen)).onLast().performClick()
        warte(euro(66.5))
        // The amount is sent as a double, 50.0.
        assertTrue(TestServer.bodies("POST", "/kita/parent/meals/topup").single().contains("\"amount\":50.0"))
    }

    @Test fun aufladenFehlerWirdGezeigt() {
        // No amount is picked before confirming. Only the 400 reply's detail text is checked.
        amServer(R.string.mehr_essensgeld, "/kita/parent/meals" to """{"balance": 1, "paypal_enabled": true}""")
        TestServer.answer("POST", "/kita/parent/meals/topup", """{"detail": "Betrag zu hoch"}""", code = 400)
        warte(T(R.string.geld_paypal))
        tippe(T(R.string.geld_paypal))
        rule.onAllNodesWithText(T(R.string.geld_aufladen)).onLast().performClick()
        warte("Betrag zu hoch")
    }

    @Test fun essensgeldDemoOhnePaypal() {
        inDemo(R.string.mehr_essensgeld)
        // The demo's balance is 46.5 with PayPal switched off, so no PayPal button appears.
        warte(euro(46.5))
        rule.onNodeWithText(T(R.string.geld_online_aus)).assertExists()
        assertEquals(0, anzahl(T(R.string.geld_paypal)))
    }

    @Test fun kochbuchSucheDetailUndTeilen() {
        inDemo(R.string.mehr_kochbuch)
        val name = T(R.string.demo_gericht2)
        warte(name)
        val suche = rule.onNode(hasSetTextAction())
        // zzz matches no recipe, so the nothing-found text appears.
        suche.performTextInput("zzz")
        warte(T(R.string.koch_nichts_gefunden))
        // Die Suche achtet nicht auf Groß-/Kleinschreibung
        suche.performTextReplacement(name.uppercase())
        // Searching for the second dish's name in capitals must filter out the first dish.
        rule.waitUntil(5000) { rule.onAllNodesWithText(T(R.string.demo_gericht1)).fetchSemanticsNodes().isEmpty() }
        tippe(name)
        warte(T(R.string.koch_zutaten))
        rule.onNodeWithText(T(R.string.demo_rezept2_zutaten)).assertExists()
        tippe(T(R.string.koch_teilen_knopf))
        // Sharing goes through a chooser whose wrapped intent carries the name and ingredients as
        // EXTRA_TEXT.
        app.onActivity {
            val chooser = shadowOf(it).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.contains(name) && text.contains(T(R.string.demo_rezept2_zutaten)))
        }
    }

    // Ein 1×1-BMP, dessen Bytes alle unter 0x80 liegen und so als Text-Antwort unverändert ankommen
    private val bmp = String(byteArrayOf(66, 77, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0,
        1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0) + ByteArray(16) + byteArrayOf(32, 64, 96, 0))

    /**
     * a1 allows download and a2 does not, so only a1's full view offers saving to the gallery.
     */
    private val album = """{"photos": [
        {"id": "a1", "image": "/media/a1.bmp", "title": "Waldtag", "allow_download": true},
        {"id": "a2", "image": "/media/a2.bmp", "title": "Laterne", "allow_download": false}]}"""

    @Test fun portfolioEintraegeFotosUndEinwilligungshinweis() {
        amServer(R.string.mehr_portfolio, "/kita/parent/portfolio" to """{"photo_consent": false, "entries": [
            {"id": 1, "title": "Kresse", "date": "2030-02-03T10:00", "text": "Gesät und gegossen", "photos": ["p1.png"]}]}""")
        warte("Kresse")
        rule.onNodeWithText("2030-02-03").assertExists()
        rule.onNodeWithText("Gesät und gegossen").assertExists()
        rule.onNodeWithText(T(R.string.portfolio_keine_einwilligung)).assertExists()
        // The photo is fetched under /kita/photos/ even without consent. No reply is primed, so
        // only the request itself is checked.
        warteAufServer { TestServer.bodies("GET", "/kita/photos/p1.png").isNotEmpty() }
    }

    @Test fun portfolioMitEinwilligungOhneHinweis() {
        amServer(R.string.mehr_portfolio, "/kita/parent/portfolio" to """{"photo_consent": true, "entries": []}""")
        warte(T(R.string.portfolio_leer))
        assertEquals(0, anzahl(T(R.string.portfolio_keine_einwilligung)))
    }

    @Test fun fotoalbumRasterVollbildUndSpeichern() {
        // Robolectric zeichnet in Software: Coil soll keine Hardware-Bitmaps liefern
        Coil.setImageLoader(ImageLoader.Builder(ApplicationProvider.getApplicationContext()).allowHardware(false).build())
        amServer(R.string.mehr_fotoalbum, "/kita/parent/photo-album" to album)
        // Only a1's image gets a reply.
        TestServer.answer("GET", "/media/a1.bmp", bmp)
        warte("Laterne")
        rule.onNodeWithText("Waldtag").performClick()
        warte(T(R.string.album_in_galerie))
        // Die Galerie des Geräts: der erste eingefügte Eintrag bekommt die Nummer 1
        val datei = ByteArrayOutputStream()
        // The registered stream collects the bytes the app writes to that gallery row.
        app.onActivity { shadowOf(it.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), datei) }
        rule.onNodeWithText(T(R.string.album_in_galerie)).performClick()
        warte(T(R.string.album_gespeichert))
        app.onActivity {
            val gespeichert = shadowOf(it.contentResolver).insertStatements.single()
            assertEquals("image/jpeg", gespeichert.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        }
        // The file must start with byte 0xFF, as every JPEG stream does, matching the MIME type.
        assertEquals(0xFF, datei.toByteArray()[0].toInt() and 0xFF)
        rule.onNodeWithText(T(R.string.allg_schliessen)).performClick()
        // a2 disallows download, so its full view shows no save button. Its title then shows
        // twice, in the grid and in the full view.
        rule.onNodeWithText("Laterne").performClick()
        rule.waitUntil(5000) { anzahl("Laterne") == 2 }
        assertEquals(0, anzahl(T(R.string.album_in_galerie)))
    }

    @Test fun fotoNichtLadbarWirdNichtGespeichert() {
        amServer(R.string.mehr_fotoalbum, "/kita/parent/photo-album" to album)
        // No image reply is primed here, so saving fails while loading and no gallery row is
        // inserted.
        warte("Waldtag")
        rule.onNodeWithText("Waldtag").performClick()
        warte(T(R.string.album_in_galerie))
        rule.onNodeWithText(T(R.string.album_in_galerie)).performClick()
        warte(T(R.string.album_bild_fehler))
        app.onActivity { assertTrue(shadowOf(it.contentResolver).insertStatements.isEmpty()) }
    }

    @Test fun fotoalbumLadefehlerWirdGezeigt() {
        TestServer.reset()
        // A 403 reply makes its detail text appear instead of the album.
        TestServer.answer("GET", "/kita/parent/photo-album", """{"detail": "Album gesperrt"}""", code = 403)
        app = TestServer.launch()
        oeffne(R.string.mehr_fotoalbum)
        warte("Album gesperrt")
    }
}
