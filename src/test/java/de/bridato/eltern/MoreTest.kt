/*
 * Drives MainActivity through Robolectric and the Compose rule to check the board and every
 * section of the More tab against scripted server answers. Most tests start with amServer, which
 * resets TestServer, registers the GET answers, launches the app and opens a tab and section; one
 * test uses demo mode instead. The tests then tap by visible text with tippe or klicke, wait for
 * text with warte, and read the request bodies TestServer recorded through gesendet. POST and
 * DELETE answers are registered before the tap that triggers them, and registering a new answer
 * for the same path changes what the next request receives.
 */
package de.bridato.eltern

import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.Dispatchers
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Pinnwand und der Mehr-Tab mit Stunden, Umfragen und Postfach durch MainActivity. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Auf der größeren Fläche aus robolectric.properties wird ein Dialog mit Textfeld nie fertig gezeichnet
@Config(qualifiers = "de-w320dp-h470dp")
class MoreTest {
    /**
     * The rule launches no activity itself; each test assigns app, and the rule only finds and
     * drives the composition that activity shows.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private lateinit var app: ActivityScenario<MainActivity>

    /**
     * The activity is closed first, then Demo.beenden is called after every test, including tests
     * that never entered demo mode.
     */
    @After fun schliessen() { app.close(); Demo.beenden() }

    /**
     * Matches substrings, so it also finds text inside longer labels. It throws
     * ComposeTimeoutException if nothing appears within 5 seconds.
     */
    private fun warte(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches exact text and does not wait, so it only counts the current tree; the tests use it
     * to prove absence right after a wait.
     */
    private fun anzahl(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().size

    /**
     * With no index it takes the last match; with i it takes the i-th, for example the vote button
     * of the first poll. It scrolls first because the configured screen is too short to show whole
     * lists.
     */
    private fun tippe(text: String, i: Int? = null) = rule.onAllNodesWithText(text)
        .let { if (i == null) it.onLast() else it[i] }.performScrollTo().performClick()

    /** Ohne Scrollen: untere Leiste und Dialoge. */
    private fun klicke(text: String) = rule.onAllNodesWithText(text).onLast().performClick()

    /**
     * Each poll idles the main looper so queued main-thread work can send its request. It waits
     * for at least n bodies and returns all of them, so a caller's single() also fails on an extra
     * request.
     */
    private fun gesendet(methode: String, pfad: String, n: Int = 1): List<String> {
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); TestServer.bodies(methode, pfad).size >= n }
        return TestServer.bodies(methode, pfad)
    }

    /** Angemeldet am Testserver, mit den GET-Antworten, im Tab [tab] und dort im Bereich [bereich]. */
    private fun amServer(tab: Tab, bereich: MoreSection?, vararg antworten: Pair<String, String>) {
        // Clears answers and recorded requests from earlier tests; everything registered below
        // must come after this.
        TestServer.reset()
        // The session check gets an answer before launch, because the app asks for it while
        // starting.
        TestServer.answer("GET", "/kita/parent/me")
        for ((pfad, body) in antworten) TestServer.answer("GET", pfad, body)
        // The GET answers are already registered here, since the screens load on opening.
        app = TestServer.launch()
        // The bottom bar appears only after startup, so the tab label is awaited before it is
        // clicked.
        warte(tab.label)
        klicke(tab.label)
        // A null bereich stays on the tab itself, as the board tests do.
        bereich?.let { tippe(it.label) }
    }

    /**
     * One post as JSON, with id "p$i", title "Beitrag $i" and created_at set to 08:00 on the given
     * date.
     */
    private fun beitrag(i: Int, datum: String, text: String = "Kurz", likes: Int = 0) = """{"id": "p$i", "title": "Beitrag $i",
        "text": "$text", "created_at": "${datum}T08:00:00", "author_name": "Leitung", "like_count": $likes, "liked": false}"""

    /**
     * Post 1 is dated today with 200 characters of text and 30 likes. Post 2 is dated today, and
     * posts 3 to 7 are dated 2020-01-03 to 2020-01-07. Numbers in ohne drop posts from 2..7, so
     * the default list has 7 posts, 2 of them this week.
     */
    private fun pinnwand(vararg ohne: Int) = """{"posts": [${beitrag(1, DateHelper.today(), "x".repeat(200), 30)},
        ${(2..7).filter { it !in ohne }.joinToString(",") { beitrag(it, if (it == 2) DateHelper.today() else "2020-01-0$it") }}]}"""

    /**
     * The header must read 7 posts, 2 this week and 5 unread, the last number taken from the board
     * field of /unread.
     */
    @Test fun pinnwandKopfSeitenAufklappenUndDaumen() {
        amServer(Tab.PINNWAND, null, "/kita/parent/board" to pinnwand(), "/kita/parent/unread" to """{"board": 5}""")
        warte("Beitrag 1")
        // Kopf: Beiträge gesamt, diese Woche, ungelesen
        listOf("7", "2", "5").forEach { rule.onNodeWithText(it).assertExists() }
        // Page 1 of 2, and post 6 is not on it.
        rule.onNodeWithText(T(R.string.pinnwand_seite, 1, 2)).assertExists()
        assertEquals(0, anzahl("Beitrag 6"))
        // Post 1's long text has a "more" toggle; after tapping it, the "less" label must appear.
        tippe(T(R.string.pinnwand_mehr))
        warte(T(R.string.pinnwand_weniger))
        // Die Zahl steigt sofort; eine Antwort ohne Felder lässt sie stehen
        TestServer.answer("POST", "/kita/parent/board/p1/like")
        // Tapping the count 30 likes post 1; the label must read 31 before the POST is confirmed.
        tippe("30")
        warte("31")
        gesendet("POST", "/kita/parent/board/p1/like")
        // The forward arrow opens page 2, which must show post 7 and no longer post 1.
        tippe(T(R.string.allg_weiter_pfeil))
        warte("Beitrag 7")
        rule.onNodeWithText(T(R.string.pinnwand_seite, 2, 2)).assertExists()
        assertEquals(0, anzahl("Beitrag 1"))
    }

    /**
     * Each error status has its own message, and the like count returns to 30 after a failure.
     */
    @Test fun daumenFehlerNimmtDieZahlZurueckUndNenntDenGrund() {
        amServer(Tab.PINNWAND, null, "/kita/parent/board" to pinnwand())
        warte("30")
        val pfad = "/kita/parent/board/p1/like"
        // With 405 the "no like" message appears, and the count stays at 30.
        TestServer.answer("POST", pfad, """{"detail": "nein"}""", 405)
        tippe("30")
        warte(T(R.string.pinnwand_kein_daumen))
        rule.onNodeWithText("30").assertExists()
        // With 403 the licence message appears.
        TestServer.answer("POST", pfad, """{"detail": "Keine Lizenz"}""", 403)
        tippe("30")
        warte(T(R.string.pinnwand_lizenz))
        // Any other status shows the server's detail inside the "not saved" message.
        TestServer.answer("POST", pfad, """{"detail": "kaputt"}""", 500)
        tippe("30")
        warte(T(R.string.pinnwand_nicht_gespeichert, "kaputt"))
        // Gelöschter Beitrag: die Liste wird neu geladen
        TestServer.answer("POST", pfad, """{"detail": "Beitrag nicht gefunden"}""", 404)
        // The board answer is replaced before the tap, so the reload after 404 returns only post 2
        // and post 1 must vanish.
        TestServer.answer("GET", "/kita/parent/board", """{"posts": [${beitrag(2, "2020-01-02")}]}""")
        tippe("30")
        warte(T(R.string.pinnwand_unbekannt))
        assertEquals(0, anzahl("Beitrag 1"))
    }

    /**
     * Demo mode needs no server. Each section is opened and checked for one piece of its sample
     * content.
     */
    @Test fun mehrListeOeffnetJedenBereichImDemo() {
        app = ActivityScenario.launch(MainActivity::class.java)
        tippe(T(R.string.setup_demo))
        warte(T(R.string.tab_mehr))
        klicke(T(R.string.tab_mehr))
        // Every section needs an entry here; getValue throws for a section missing from the map.
        val inhalt = mapOf(
            MoreSection.STUNDEN to R.string.demo_aufgabe1, MoreSection.UMFRAGEN to R.string.demo_umfrage1,
            MoreSection.POSTFACH to R.string.demo_post1_betreff, MoreSection.ESSENSPLAN to R.string.essen_isst_mit,
            MoreSection.ESSENSGELD to R.string.geld_online_aus, MoreSection.KOCHBUCH to R.string.demo_gericht1,
            MoreSection.PORTFOLIO to R.string.demo_portfolio1, MoreSection.FOTOALBUM to R.string.album_titel,
        )
        // Between openings the sub-label s.sub must be absent inside the section and present again
        // after the back arrow, which proves the test is back on the list.
        MoreSection.entries.forEach { s ->
            tippe(s.label)
            warte(T(inhalt.getValue(s)))
            assertEquals(0, anzahl(s.sub))
            klicke(T(R.string.allg_zurueck_pfeil))
            warte(s.sub)
        }
    }

    /**
     * Hours JSON with target 20, 7.5 done and 12.5 open. It has one task t1 with 2 free places and
     * one entry e1 in the given status.
     */
    private fun stunden(status: String) = """{"target": 20, "done": 7.5, "open": 12.5,
        "available_tasks": [{"id": "t1", "title": "Garten", "hours": 3, "free": 2}],
        "entries": [{"id": "e1", "title": "Basar", "hours": 2, "status": "$status"}]}"""

    @Test fun stundenUebernehmenAbgebenUndMeldenMitNotiz() {
        amServer(Tab.MEHR, MoreSection.STUNDEN, "/kita/parent/hours" to stunden("claimed"))
        warte("Garten")
        // 7.5 is formatted through Sprachen.locale, so the expected text follows that locale's
        // decimal separator and not the JVM default.
        rule.onNodeWithText(T(R.string.stunden_von_h, String.format(Sprachen.locale, "%.1f", 7.5), "20")).assertExists()
        // All three actions are answered up front with no body, so each tap below succeeds.
        for (p in listOf("claim", "release", "report")) TestServer.answer("POST", "/kita/parent/hours/$p")
        tippe(T(R.string.stunden_uebernehmen))
        warte(T(R.string.stunden_uebernommen_hinweis))
        assertTrue(gesendet("POST", "/kita/parent/hours/claim").single().contains("\"task_id\":\"t1\""))
        tippe(T(R.string.stunden_abgeben))
        warte(T(R.string.stunden_abgegeben))
        assertTrue(gesendet("POST", "/kita/parent/hours/release").single().contains("\"entry_id\":\"e1\""))
        tippe(T(R.string.stunden_erledigt_melden))
        warte(T(R.string.stunden_rueckmeldung))
        // The report dialog has the only text field on screen.
        rule.onNode(hasSetTextAction()).performTextInput("Beete gejätet")
        // The reload that follows the report now returns e1 as done, which drives the "reported"
        // and "waiting 1" texts below.
        TestServer.answer("GET", "/kita/parent/hours", stunden("done"))
        klicke(T(R.string.chat_melden))
        warte(T(R.string.stunden_danke))
        val meldung = gesendet("POST", "/kita/parent/hours/report").single()
        assertTrue(meldung.contains("\"entry_id\":\"e1\"") && meldung.contains("\"note\":\"Beete gejätet\""))
        // Nach dem Neuladen: gemeldet und wartend
        warte(T(R.string.stunden_gemeldet))
        rule.onNodeWithText(T(R.string.stunden_wartet, 1)).assertExists()
    }

    /**
     * Each failing action shows the server's detail, and no success text appears.
     */
    @Test fun stundenFehlerZeigenDenGrund() {
        amServer(Tab.MEHR, MoreSection.STUNDEN, "/kita/parent/hours" to stunden("claimed"))
        warte("Garten")
        TestServer.answer("POST", "/kita/parent/hours/claim", """{"detail": "Kein Platz mehr frei"}""", 409)
        TestServer.answer("POST", "/kita/parent/hours/report", """{"detail": "schon gemeldet"}""", 409)
        TestServer.answer("POST", "/kita/parent/hours/release", """{"detail": "Frist vorbei"}""", 409)
        tippe(T(R.string.stunden_uebernehmen))
        warte("Kein Platz mehr frei")
        tippe(T(R.string.stunden_abgeben))
        warte("Frist vorbei")
        assertEquals(0, anzahl(T(R.string.stunden_abgegeben)))
        // Ein fehlgeschlagenes Neuladen behält die Daten
        TestServer.answer("GET", "/kita/parent/hours", "{}", 500)
        tippe(T(R.string.stunden_erledigt_melden))
        klicke(T(R.string.chat_melden))
        warte(T(R.string.stunden_melden_fehler))
        // Recorded paths carry an /api prefix that answer() paths do not. Waiting for four GETs of
        // the list ensures the failing reload has finished before the test checks that Garten is
        // still shown.
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); TestServer.requests.count { it.path == "/api/kita/parent/hours" } == 4 }
        rule.onNodeWithText("Garten").assertExists()
    }

    /**
     * Poll JSON with three options, where a has 3 votes, b has 1 and the total is 4. meine is
     * inserted raw into my_vote, so callers pass quoted ids such as "\"ea\"".
     */
    private fun umfrage(id: String, multi: Boolean, offen: Boolean, meine: String = "") = """{"id": "$id", "question": "Frage $id",
        "open": $offen, "multi": $multi, "options": [{"id": "${id}a", "text": "$id-A"}, {"id": "${id}b", "text": "$id-B"},
        {"id": "${id}c", "text": "$id-C"}], "counts": {"${id}a": 3, "${id}b": 1}, "total_votes": 4, "my_vote": [$meine]}"""

    /**
     * Poll e allows one choice and poll m allows several; both are open. The index on the vote
     * button picks the poll.
     */
    @Test fun umfragenEinzelUndMehrfachwahl() {
        amServer(Tab.MEHR, MoreSection.UMFRAGEN,
            "/kita/parent/polls" to """{"polls": [${umfrage("e", false, true)}, ${umfrage("m", true, true)}]}""")
        TestServer.answer("POST", "/kita/parent/polls/e/vote")
        TestServer.answer("POST", "/kita/parent/polls/m/vote")
        warte("e-A")
        // Voting with no choice shows the prompt and sends nothing.
        tippe(T(R.string.umfrage_abstimmen), 0)
        warte(T(R.string.umfrage_bitte_waehlen))
        assertTrue(TestServer.bodies("POST", "/kita/parent/polls/e/vote").isEmpty())
        // Einzelwahl: die neue Antwort ersetzt die alte
        tippe("e-A"); tippe("e-B")
        tippe(T(R.string.umfrage_abstimmen), 0)
        assertTrue(gesendet("POST", "/kita/parent/polls/e/vote").single().contains("[\"eb\"]"))
        assertEquals(0, anzahl(T(R.string.umfrage_bitte_waehlen)))
        // Mehrfachwahl: ein zweiter Tipp nimmt die Antwort wieder heraus
        tippe("m-A"); tippe("m-B"); tippe("m-C"); tippe("m-A")
        tippe(T(R.string.umfrage_abstimmen), 1)
        assertTrue(gesendet("POST", "/kita/parent/polls/m/vote").single().contains("[\"mb\",\"mc\"]"))
    }

    /**
     * The closed poll z shows its results at once; option a has 3 of 4 votes, which is 75 %.
     */
    @Test fun umfrageErgebnisseNachAbstimmungOderEnde() {
        amServer(Tab.MEHR, MoreSection.UMFRAGEN,
            "/kita/parent/polls" to """{"polls": [${umfrage("z", false, false)}, ${umfrage("e", false, true)}]}""")
        warte(T(R.string.umfrage_beendet))
        rule.onNodeWithText(T(R.string.umfrage_stimmen_anteil, 3, 75)).assertExists()
        // Only poll e is open, so there is a single vote button and tippe needs no index.
        TestServer.answer("POST", "/kita/parent/polls/e/vote", """{"detail": "Die Umfrage ist beendet"}""", 409)
        tippe("e-A")
        tippe(T(R.string.umfrage_abstimmen))
        warte("Die Umfrage ist beendet")
        TestServer.answer("POST", "/kita/parent/polls/e/vote")
        // After a successful vote the list is reloaded with my_vote ea. The test expects a check
        // mark on e-A, the vote total with the "voted" note, and no vote button.
        TestServer.answer("GET", "/kita/parent/polls", """{"polls": [${umfrage("e", false, true, "\"ea\"")}]}""")
        tippe(T(R.string.umfrage_abstimmen))
        warte("\u2713 e-A")
        rule.onNodeWithText(T(R.string.umfrage_stimmen, 4) + T(R.string.umfrage_abgestimmt)).assertExists()
        assertEquals(0, anzahl(T(R.string.umfrage_abstimmen)))
    }

    /**
     * m1 is an unread message from the kita dated 2 January, and m2 is an earlier, read reply sent
     * by the parent.
     */
    private val postfach = """{"messages": [{"id": "m1", "from": "kita", "subject": "Elternabend", "text": "Am Montag um 19 Uhr",
        "created_at": "2030-01-02T10:00:00", "read": false}, {"id": "m2", "from": "parent", "subject": "Re: Frage",
        "text": "Danke", "created_at": "2030-01-01T10:00:00", "read": true}]}"""

    /**
     * Opening the inbox must post seen with section "messages" before anything is tapped.
     */
    @Test fun postfachLesenAntwortenUndLoeschen() {
        amServer(Tab.MEHR, MoreSection.POSTFACH, "/kita/parent/messages" to postfach)
        for ((m, p) in listOf("POST" to "/kita/parent/seen", "POST" to "/kita/parent/messages", "DELETE" to "/kita/parent/messages/m1"))
            TestServer.answer(m, p)
        assertTrue(gesendet("POST", "/kita/parent/seen").single().contains("\"section\":\"messages\""))
        tippe("Elternabend")
        warte("Am Montag um 19 Uhr")
        tippe(T(R.string.post_antworten))
        warte(T(R.string.post_neue_nachricht))
        rule.onNodeWithText(T(R.string.post_re, "Elternabend")).assertExists()
        // The second text field is the body; the subject is already prefilled with "Re:
        // Elternabend".
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Wir kommen")
        tippe(T(R.string.post_senden))
        val brief = gesendet("POST", "/kita/parent/messages").single()
        assertTrue(brief.contains("\"subject\":\"Re: Elternabend\"") && brief.contains("\"text\":\"Wir kommen\""))
        // After sending, the view returns to the list with its "write new" button.
        warte(T(R.string.post_neue_schreiben))
        // Ein vorhandenes „Re:“ wird nicht verdoppelt
        tippe("Re: Frage")
        tippe(T(R.string.post_antworten))
        warte(T(R.string.post_neue_nachricht))
        // The test expects no "Re: Re: Frage" subject when replying to m2.
        assertEquals(0, anzahl(T(R.string.post_re, "Re: Frage")))
        tippe(T(R.string.post_abbrechen_pfeil))
        // Löschen erst nach Bestätigung
        tippe("Elternabend")
        tippe(T(R.string.post_loeschen))
        warte(T(R.string.post_loeschen_frage))
        klicke(T(R.string.allg_abbrechen))
        // Waits for idle so that any request from the cancelled dialog would already be recorded.
        rule.waitForIdle()
        assertTrue(TestServer.bodies("DELETE", "/kita/parent/messages/m1").isEmpty())
        tippe(T(R.string.post_loeschen))
        warte(T(R.string.post_loeschen_frage))
        klicke(T(R.string.allg_loeschen))
        gesendet("DELETE", "/kita/parent/messages/m1")
        warte(T(R.string.post_neue_schreiben))
    }

    /**
     * The list starts empty. A send that fails with 500 shows the server's detail and keeps both
     * the form and the typed text.
     */
    @Test fun postfachSendenFehlgeschlagenBehaeltDenEntwurf() {
        amServer(Tab.MEHR, MoreSection.POSTFACH, "/kita/parent/messages" to """{"messages": []}""")
        warte(T(R.string.post_leer))
        TestServer.answer("POST", "/kita/parent/messages", """{"detail": "kaputt"}""", 500)
        tippe(T(R.string.post_neue_schreiben))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Frage")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Wann ist Ostern zu?")
        tippe(T(R.string.post_senden))
        gesendet("POST", "/kita/parent/messages")
        warte("kaputt")
        rule.onNodeWithText("Wann ist Ostern zu?").assertExists()
        rule.onNodeWithText(T(R.string.post_neue_nachricht)).assertExists()
    }
}
