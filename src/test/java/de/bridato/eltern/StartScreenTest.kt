/*
 * Drives MainActivity under Robolectric and checks its start tab, reached either through inDemo,
 * which taps setup_demo on the setup screen, or through amServer, which gives TestServer fixed
 * answers for four parent endpoints and launches through it. Every test begins with one of these
 * helpers, which keeps the ActivityScenario in app for schliessen to close. Nodes are found by
 * their text through the empty Compose rule, and warte polls for text that only shows up later.
 * The calendar and share tests read back what the app handed to the platform: Kalender records
 * inserted events, and the shadows record permission requests and started intents.
 */
package de.bridato.eltern

import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import android.Manifest
import android.app.DatePickerDialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.CalendarContract
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Übersicht-Tab durch MainActivity: in der Demo und gegen den TestServer. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreenTest {
    /**
     * The empty rule starts no activity of its own, so a test must launch one before any node
     * lookup.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    /**
     * Assigned by inDemo and amServer; it stays unset when a test fails before launching.
     */
    private lateinit var app: ActivityScenario<MainActivity>

    /** Der Kalender des Geräts: ein Kalender mit der Id 3, merkt sich die eingetragenen Termine. */
    class Kalender : ContentProvider() {
        // Every ContentValues passed to insert, in order of arrival; schliesstagInDenKalender
        // expects exactly one.
        val termine = mutableListOf<ContentValues>()
        override fun onCreate() = true
        // Ignores the URI, projection, selection and sort order and always answers one row with
        // _ID 3, so any calendar the app looks up resolves to 3, the CALENDAR_ID the test expects.
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) =
            MatrixCursor(arrayOf(CalendarContract.Calendars._ID)).apply { addRow(arrayOf(3L)) }
        // Keeps the values (a null argument throws at !!) and returns the given URI with id 1
        // appended, whatever was inserted.
        override fun insert(uri: Uri, values: ContentValues?): Uri { termine += values!!; return ContentUris.withAppendedId(uri, 1) }
        override fun getType(uri: Uri): String? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }

    /**
     * The check avoids an UninitializedPropertyAccessException after a test that failed before
     * launching.
     */
    @After fun schliessen() { if (::app.isInitialized) app.close() }

    /**
     * substring = true also accepts the text inside a longer node text; waitUntil throws after
     * 5000 ms if no node matches.
     */
    private fun warte(text: String) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Scrolls the node into view first, so items further down the start tab can be tapped.
     */
    private fun tippe(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    /** Im Dialog (ohne Scrollen). */
    private fun klicke(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * The start tab counts as ready once demo_schliesstag1 shows up.
     */
    private fun inDemo() {
        app = ActivityScenario.launch(MainActivity::class.java)
        tippe(T(R.string.setup_demo))
        warte(T(R.string.demo_schliesstag1))
    }

    /**
     * TestServer lives for the whole run, so reset drops answers and requests from earlier tests.
     * menu and menuCode change only the menu answer, as ladefehlerWirdGezeigt does with a 500;
     * paths not answered here get 404.
     */
    private fun amServer(menu: String = """{"menu": {}}""", menuCode: Int = 200) {
        TestServer.reset()
        TestServer.answer("GET", "/kita/parent/me", """{"child": {"id": 7, "first_name": "Mia", "last_name": "Sonne"}}""")
        TestServer.answer("GET", "/kita/parent/menu", menu, menuCode)
        TestServer.answer("GET", "/kita/parent/daily", """{"entries": []}""")
        TestServer.answer("GET", "/kita/parent/closing-days", """{"closing_days": [], "excursions": []}""")
        app = TestServer.launch()
        warte(T(R.string.start_keine_schliesstage))
    }

    @Test fun uebersichtInDerDemo() {
        inDemo()
        warte("${T(R.string.start_familie)} ${T(R.string.demo_familie_name)}")
        rule.onNodeWithText(T(R.string.start_in_der_kita), substring = true).assertExists()
        val gerichte = listOf(R.string.demo_gericht1, R.string.demo_gericht2, R.string.demo_gericht3, R.string.demo_gericht4, R.string.demo_gericht5)
        // A key picks the dish at its position in mo..fr, e.g. "mi" is index 2 and gives
        // demo_gericht3; a null key expects start_kein_speiseplan.
        val essen = MenuHelper.todayKey()?.let { T(gerichte[listOf("mo", "di", "mi", "do", "fr").indexOf(it)]) } ?: T(R.string.start_kein_speiseplan)
        rule.onNodeWithText(essen).assertExists()
        rule.onNodeWithText(T(R.string.demo_tag_stimmung)).assertExists()
        rule.onNodeWithText("12:30 – 13:45").assertExists()
        rule.onNodeWithText(T(R.string.demo_termin_foto)).assertExists()
    }

    @Test fun schliesstagInDenKalender() {
        // Granted before launch, so no permission request is needed, unlike in
        // kalenderOhneZugriff.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers Kalender under the calendar authority so the app's calls reach this instance,
        // which is kept for reading termine.
        val kalender = Robolectric.setupContentProvider(Kalender::class.java, CalendarContract.AUTHORITY)
        inDemo()
        tippe(T(R.string.demo_schliesstag1))
        rule.onNodeWithText(T(R.string.start_kalender_frage)).assertExists()
        klicke(T(R.string.start_eintragen))
        warte(T(R.string.start_kalender_ok))
        // single() fails both when nothing was inserted and when more than one event was.
        val termin = kalender.termine.single()
        assertEquals(T(R.string.start_kalender_titel, T(R.string.demo_schliesstag1)), termin.getAsString(CalendarContract.Events.TITLE))
        assertEquals(3L, termin.getAsLong(CalendarContract.Events.CALENDAR_ID))
        // 86_400_000 ms is one day, so a zero remainder means the start is at midnight UTC:
        // 1_728_000_000_000 gives 0, one hour later gives 3_600_000.
        assertEquals(0L, termin.getAsLong(CalendarContract.Events.DTSTART) % 86_400_000L)
    }

    @Test fun kalenderOhneZugriff() {
        inDemo()
        tippe(T(R.string.demo_schliesstag1))
        klicke(T(R.string.start_eintragen))
        // Lets the click finish so that lastRequestedPermission is already set.
        rule.waitForIdle()
        // Denies every requested permission by calling the result callback directly, since the
        // shadow only records the request.
        app.onActivity { a ->
            val frage = shadowOf(a).lastRequestedPermission
            @Suppress("DEPRECATION")
            a.onRequestPermissionsResult(frage.requestCode, frage.requestedPermissions,
                IntArray(frage.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        }
        warte(T(R.string.start_kalender_kein_zugriff))
    }

    @Test fun abwesenheitMelden() {
        amServer()
        TestServer.answer("POST", "/kita/parent/absence")
        tippe(T(R.string.start_krank_sub))
        // Ohne Von-Datum lässt sich nichts senden
        rule.onNodeWithText(T(R.string.start_melden)).assertIsNotEnabled().performClick()
        // start_von opens a platform DatePickerDialog outside Compose, driven through
        // ShadowDialog; months count from 0, so (2030, 0, 15) is 15 January 2030, the "2030-01-15"
        // expected below.
        klicke(T(R.string.start_von))
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2030, 0, 15) }
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        klicke(T(R.string.start_abw_urlaub))
        rule.onNode(hasSetTextAction()).performTextInput("Oma besuchen")
        klicke(T(R.string.start_melden))
        warte(T(R.string.start_meldung_uebermittelt))
        // Compared as exact text, so key order, spacing and the missing date_to all count;
        // single() also fails on a repeated POST.
        assertEquals("""{"type":"holiday","date_from":"2030-01-15","note":"Oma besuchen"}""",
            TestServer.bodies("POST", "/kita/parent/absence").single())
    }

    @Test fun ladefehlerWirdGezeigt() {
        // The expected detail text must appear, and the menu card must fall back to
        // start_kein_speiseplan.
        amServer("""{"detail": "Speiseplan gestört"}""", 500)
        warte("Speiseplan gestört")
        rule.onNodeWithText(T(R.string.start_kein_speiseplan)).assertExists()
    }

    @Test fun schnellzugriffOeffnetBereich() {
        inDemo()
        tippe(MoreSection.KOCHBUCH.label)
        warte(T(R.string.koch_untertitel))
    }

    @Test fun weiterempfehlenTeilt() {
        inDemo()
        tippe(T(R.string.start_weiterempfehlen))
        app.onActivity { a ->
            val auswahl = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, auswahl.action)
            @Suppress("DEPRECATION")
            val teilen = auswahl.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertTrue(teilen.getStringExtra(Intent.EXTRA_TEXT) == T(R.string.start_empfehlung))
        }
    }
}
