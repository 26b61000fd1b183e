/*
 * Drives MainActivity from first start through setup, login, the main screen, the account sheet,
 * language choice and demo mode. einrichtung launches with empty server and token, so the app
 * opens on setup. zumLogin then registers a ping answer and enters the test server's address,
 * which leads to login. The tests check Api.server, Api.token, Demo.aktiv and Sprachen.kennung, as
 * well as the requests TestServer recorded. The waits here allow 8 seconds.
 */
package de.bridato.eltern

import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Einrichtung, Anmeldung, Hauptbildschirm, Kontoblatt, Sprache und Demo durch MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "de")
class ShellTest {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var app: ActivityScenario<MainActivity>

    @After fun schliessen() = app.close()

    /**
     * Matches substrings and throws ComposeTimeoutException after 8 seconds.
     */
    private fun warte(text: String) =
        rule.waitUntil(8000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun tippe(text: String) = rule.onAllNodesWithText(text).onLast().performScrollTo().performClick()

    /** Ohne Scrollen: untere Leiste und Dialoge. */
    private fun klicke(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /**
     * i counts text fields in tree order; on the login screen 0 is the email field and 1 the
     * password field.
     */
    private fun eingabe(i: Int, text: String) = rule.onAllNodes(hasSetTextAction())[i].performTextInput(text)

    private fun einrichtung() {
        TestServer.reset()
        // Empty server and token give the app no stored connection, so it opens on setup.
        app = TestServer.launch(server = "", token = "")
    }

    private fun zumLogin() {
        einrichtung()
        TestServer.answer("GET", "/kita/ping")
        // The address is entered with scheme and trailing slash, yet
        // gepruefteAdresseFuehrtZumLogin expects Api.server to equal the bare address.
        eingabe(0, "https://${TestServer.address}/")
        tippe(T(R.string.setup_los_gehts))
        warte(T(R.string.login_willkommen_zurueck))
    }

    /**
     * The bare word "localhost" is rejected before any request reaches the server.
     */
    @Test fun einrichtungPrueftDieAdresse() {
        einrichtung()
        rule.onNodeWithText(T(R.string.setup_willkommen)).assertExists()
        eingabe(0, "localhost")
        tippe(T(R.string.setup_los_gehts))
        warte(T(R.string.setup_adresse_ungueltig))
        assertTrue(TestServer.requests.isEmpty())
    }

    @Test fun gepruefteAdresseFuehrtZumLogin() {
        zumLogin()
        assertEquals(TestServer.address, Api.server)
    }

    /**
     * No ping answer is registered, so the check reports that no server was found. "Anyway" still
     * continues to login.
     */
    @Test fun keinKitaServerLaesstDieAdresseTrotzdemZu() {
        einrichtung()
        eingabe(0, TestServer.address)
        tippe(T(R.string.setup_los_gehts))
        warte(T(R.string.setup_kein_bridato))
        tippe(T(R.string.setup_trotzdem))
        warte(T(R.string.login_willkommen_zurueck))
    }

    @Test fun anmeldungZeigtDieFehlermeldungDesServers() {
        zumLogin()
        // A 401 answer's detail text is shown on the login screen.
        TestServer.answer("POST", "/kita/parent/login-email", """{"detail": "Passwort falsch"}""", 401)
        eingabe(0, "a@b.de"); eingabe(1, "geheim")
        tippe(T(R.string.login_anmelden))
        warte("Passwort falsch")
    }

    /**
     * After login the token t1 is stored, all tabs appear, and the POST body contains the email.
     * The unanswered board then shows its empty text.
     */
    @Test fun anmeldungFuehrtZumHauptbildschirm() {
        zumLogin()
        TestServer.answer("POST", "/kita/parent/login-email", """{"token": "t1"}""")
        TestServer.answer("GET", "/kita/parent/me", """{"child": {"id": 7, "first_name": "Mia"}}""")
        eingabe(0, "a@b.de"); eingabe(1, "geheim")
        tippe(T(R.string.login_anmelden))
        Tab.entries.forEach { warte(it.label) }
        assertEquals("t1", Api.token)
        assertTrue(TestServer.bodies("POST", "/kita/parent/login-email").single().contains("a@b.de"))
        klicke(Tab.PINNWAND.label)
        warte(T(R.string.pinnwand_leer))
    }

    /**
     * A 401 from /me during startup leads back to login and leaves Api.token empty.
     */
    @Test fun abgelaufeneAnmeldungFuehrtZumLogin() {
        TestServer.reset()
        TestServer.answer("GET", "/kita/parent/me", """{"detail": "abgelaufen"}""", 401)
        app = TestServer.launch()
        warte(T(R.string.login_willkommen_zurueck))
        assertEquals("", Api.token)
    }

    /**
     * A group list is offered, but submitting without choosing one shows an error and sends no
     * signup POST.
     */
    @Test fun neuanmeldungVerlangtEineGruppe() {
        zumLogin()
        TestServer.answer("GET", "/kita/signup/groups", """{"groups": ["Igel"]}""")
        tippe(T(R.string.login_neu_registrieren))
        tippe(T(R.string.login_registrierung_absenden))
        warte(T(R.string.login_gruppe_waehlen_fehler))
        assertTrue(TestServer.bodies("POST", "/kita/signup").isEmpty())
    }

    @Test fun serverWechselnFuehrtZurEinrichtung() {
        zumLogin()
        tippe(T(R.string.login_server_wechseln))
        warte(T(R.string.setup_willkommen))
        assertEquals("", Api.server)
    }

    /**
     * The code is typed as "12a3456", and the test expects "123456" in the body, without the
     * letter.
     */
    @Test fun weiteresKindImKontoblatt() {
        TestServer.reset()
        TestServer.answer("POST", "/kita/parent/add-child", """{"child_name": "Ben"}""")
        app = TestServer.launch()
        rule.onNodeWithContentDescription(T(R.string.konto_titel)).performClick()
        warte(T(R.string.konto_weiteres_kind))
        rule.onAllNodes(hasSetTextAction()).onLast().performTextInput("12a3456")
        tippe(T(R.string.konto_hinzufuegen))
        warte(T(R.string.konto_kind_hinzugefuegt, "Ben"))
        assertTrue(TestServer.bodies("POST", "/kita/parent/add-child").single().contains("\"123456\""))
    }

    /**
     * Demo mode shows a banner and sample data, and logging out ends it. At no point is a request
     * recorded by the server.
     */
    @Test fun demoZeigtBeispieldatenUndAbmeldenBeendetSie() {
        einrichtung()
        tippe(T(R.string.setup_demo))
        warte(T(R.string.demo_streifen))
        assertTrue(Demo.aktiv)
        klicke(Tab.PINNWAND.label); warte(T(R.string.demo_pin1_titel))
        klicke(Tab.CHAT.label); warte(T(R.string.demo_chat_gruppe))
        rule.onNodeWithContentDescription(T(R.string.konto_titel)).performClick()
        tippe(T(R.string.konto_abmelden))
        warte(T(R.string.login_willkommen_zurueck))
        assertFalse(Demo.aktiv)
        assertTrue(TestServer.requests.isEmpty())
    }

    /**
     * The language menu on the setup screen is opened through "Deutsch". The choice must survive
     * closing and relaunching the activity.
     */
    @Test fun spracheWechselnLaedtDieOberflaecheNeu() {
        einrichtung()
        klicke("Deutsch")
        klicke("English")
        rule.waitUntil(8000) { Sprachen.kennung == "en" }
        warte("Let's go")
        app.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        // Die Wahl bleibt nach einem Neustart der App
        app.close(); app = ActivityScenario.launch(MainActivity::class.java)
        warte("Let's go")
    }

    /**
     * Switching language from the account sheet must translate header, tabs and tab content
     * without a restart. "Overview" appears at least twice, and no German "Schnellzugriff"
     * remains.
     */
    @Test fun spracheImKontoblattWechseltDenHauptbildschirmSofort() {
        TestServer.reset()
        app = TestServer.launch()
        warte("Schnellzugriff")
        rule.onNodeWithContentDescription("Konto").performClick()
        tippe("Deutsch")
        klicke("English")
        // Kopf, Tabs und Inhalt des Tabs auf Englisch, ohne Neustart
        warte("Quick access")
        app.onActivity { assertEquals("en", it.resources.configuration.locales[0].language) }
        assertTrue(rule.onAllNodesWithText("Overview").fetchSemanticsNodes().size >= 2)
        assertTrue(rule.onAllNodesWithText("Schnellzugriff").fetchSemanticsNodes().isEmpty())
    }
}
