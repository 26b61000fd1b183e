/*
 * Exercises the parent chat through MainActivity against TestServer. It covers the group list,
 * creating direct chats and groups, a room's messages with day headers and read counts, and
 * sending text, images and voice notes. It also covers deleting, reporting, blocking and
 * unblocking. daten() resets the server and primes the group list and group g1's six messages
 * before each test; tests add their own replies and then navigate with liste() or raum(). warte()
 * polls the composition for a text, while warteAuf() idles the main looper on each poll and checks
 * the request bodies the server recorded.
 */
package de.bridato.eltern

import kotlinx.coroutines.Dispatchers
import androidx.compose.ui.test.ExperimentalTestApi
import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Hoch, damit alle Nachrichten stehen; nicht breiter als 320dp: sonst misst Android Dialogfenster
// mit Textfeld abwechselnd schmal und breit, und Compose wird unter Robolectric nie ruhig
@Config(qualifiers = "w320dp-h2000dp")
class ChatTest {
    /**
     * An empty rule starts no activity itself. Tests launch MainActivity and keep the scenario in
     * app so that zu() can close it.
     */
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val rule = createEmptyComposeRule(Dispatchers.Main)
    private val heute = DateHelper.today()
    /**
     * The date of the moment 86,400,000 ms (one day) earlier. It is used for message c1 so that
     * the room shows a second day header.
     */
    private val gestern = DateHelper.isoString(java.util.Date(System.currentTimeMillis() - 86_400_000))
    private val p = "/kita/parent/chat"

    // 1×1-BMP nur aus Bytes unter 0x80, damit es als Text-Antwort unverändert ankommt
    private val bmp = (listOf(66, 77, 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 24, 0) +
        List(24) { 0 } + listOf(16, 32, 48, 0)).map { it.toChar() }.joinToString("")

    /**
     * The minute in created_at is the id's last character, so c1 to c6 get 09:01 to 09:06 and sort
     * in id order. The date defaults to today.
     */
    private fun msg(id: String, extra: String, tag: String = heute) =
        """{"id":"$id","sender_name":"Familie Anna","created_at":"${tag}T09:0${id.last()}:00",$extra}"""

    @Before fun daten() {
        TestServer.reset()
        TestServer.answer("GET", "$p/groups", """{"groups":[
            {"id":"g1","type":"group","name":"Bastelgruppe","deletable":true,"member_count":3,"last_preview":"Hallo zusammen",
             "members":[{"child_id":"k1","name":"Familie Eigen"},{"child_id":"k2","name":"Familie Anna"}]},
            {"id":"g2","type":"admin","name":"Sonnengruppe","deletable":false}]}""")
        // c1 is from yesterday and the rest are from today. c3 is the user's own message, read by
        // 1 of 2 recipients. c5 is a view-once image not yet viewed, and c6 is a five-second voice
        // note.
        TestServer.answer("GET", "$p/g1/messages", """{"messages":[
            ${msg("c1", "\"kind\":\"text\",\"text\":\"Gestern geschrieben\"", gestern)},
            ${msg("c2", "\"kind\":\"text\",\"text\":\"Hallo zusammen\"")},
            ${msg("c3", "\"kind\":\"text\",\"text\":\"Guten Morgen\",\"mine\":true,\"read_count\":1,\"recipient_count\":2")},
            ${msg("c4", "\"kind\":\"image\",\"image_id\":\"i1\"")},
            ${msg("c5", "\"kind\":\"image\",\"image_id\":\"i2\",\"view_once\":true,\"viewed\":false")},
            ${msg("c6", "\"kind\":\"audio\",\"audio_id\":\"a1\",\"duration\":5")}]}""")
    }

    /**
     * Matches substrings, so the text may sit inside a longer label. It fails after 5 seconds.
     */
    private fun warte(text: String) = rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Idles the main looper on every poll so the app's queued callbacks can run, then checks that
     * at least n bodies were recorded for that method and path.
     */
    private fun warteAuf(method: String, path: String, n: Int = 1) =
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); TestServer.bodies(method, path).size >= n }
    /**
     * Waits first, because the node may not exist yet. With several matches, the first one in tree
     * order is clicked.
     */
    private fun klick(text: String) { warte(text); rule.onAllNodesWithText(text)[0].performClick() }

    private var app: ActivityScenario<MainActivity>? = null
    /**
     * app is still null when a test fails before launching, hence the safe call.
     */
    @After fun zu() { app?.close() }

    /**
     * Launches through TestServer, opens the Chat tab and waits until group g1's name is listed.
     */
    private fun liste(): ActivityScenario<MainActivity> = TestServer.launch().also { app = it; klick("Chat"); warte("Bastelgruppe") }
    /**
     * Opens group g1 and waits for one of today's messages, so the room has loaded before the test
     * acts.
     */
    private fun raum(): ActivityScenario<MainActivity> = liste().also { klick("Bastelgruppe"); warte("Guten Morgen") }
    /**
     * With imDialog the match is limited to fields inside a dialog. The room's own input stays in
     * the tree behind the dialog, and onNode fails when two nodes match.
     */
    private fun eingabe(text: String, imDialog: Boolean = false) =
        rule.onNode(if (imDialog) hasSetTextAction() and hasAnyAncestor(isDialog()) else hasSetTextAction()).performTextInput(text)

    @Test fun gruppenlisteImDemo() {
        // Demo state is written to shared preferences before launch. commit() writes
        // synchronously, so the activity finds it on start.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("bridato", Context.MODE_PRIVATE).edit()
            .putString("server", "demo.example").putString("kita_parent_token", "demo-token").putBoolean("demo_modus", true).commit()
        app = ActivityScenario.launch(MainActivity::class.java)
        klick("Chat")
        warte(T(R.string.demo_chat_gruppe))
        rule.onNodeWithText(T(R.string.chat_kita_zusatz)).assertExists()
        rule.onNodeWithText(T(R.string.demo_familie2)).assertExists()
    }

    @Test fun direktChat() {
        TestServer.answer("GET", "$p/contacts", """{"contacts":[{"child_id":"k2","name":"Familie Anna"}]}""")
        // The reply names group g1, so the direct chat opens showing g1's primed messages.
        TestServer.answer("POST", "$p/direct", """{"id":"g1","type":"direct","members":[{"child_id":"k2","name":"Familie Anna"}]}""")
        liste()
        klick(T(R.string.chat_familie_anschreiben_knopf))
        klick("Familie Anna")
        warte("Guten Morgen")
        // The request body must carry the chosen contact's child id.
        assertTrue(TestServer.bodies("POST", "$p/direct")[0].contains("\"child_id\":\"k2\""))
    }

    @Test fun gruppeErstellenBrauchtNamen() {
        TestServer.answer("GET", "$p/contacts", """{"contacts":[{"child_id":"k2","name":"Familie Anna"}]}""")
        TestServer.answer("POST", "$p/group", """{"id":"g1","type":"group","name":"Laternen"}""")
        liste()
        klick(T(R.string.chat_familie_anschreiben_knopf))
        klick(T(R.string.chat_eigene_gruppe))
        // The first attempt has no name, so the missing-name error shows and nothing is posted.
        klick(T(R.string.chat_gruppe_erstellen_knopf))
        warte(T(R.string.chat_gruppenname_fehlt))
        assertTrue(TestServer.bodies("POST", "$p/group").isEmpty())
        eingabe("Laternen", imDialog = true)
        klick("Familie Anna")
        klick(T(R.string.chat_gruppe_erstellen_knopf))
        warte("Guten Morgen")
        // Exact body: the typed name, then the ids of the chosen contacts, in this field order.
        assertEquals("""{"name":"Laternen","child_ids":["k2"]}""", TestServer.bodies("POST", "$p/group")[0])
    }

    @Test fun raumZeigtNachrichtenNachTagen() {
        raum()
        // Today's messages sit under the today header, and c1 sits under the label dayLabel gives
        // for yesterday's date. c3's read count renders as 1/2.
        rule.onNodeWithText(T(R.string.datum_heute_gross)).assertExists()
        rule.onNodeWithText(ChatHelper.dayLabel(gestern)).assertExists()
        rule.onNodeWithText("Gestern geschrieben").assertExists()
        rule.onNodeWithText(T(R.string.allg_gelesen) + " 1/2").assertExists()
    }

    @Test fun textSendenErreichtServer() {
        TestServer.answer("POST", "$p/g1/messages")
        raum()
        // The room has only one text field, so no dialog filter is needed.
        eingabe("Wer bringt Kuchen?")
        rule.onNodeWithContentDescription(T(R.string.post_senden)).performClick()
        warteAuf("POST", "$p/g1/messages")
        assertEquals("""{"text":"Wer bringt Kuchen?"}""", TestServer.bodies("POST", "$p/g1/messages")[0])
    }

    @Test fun bildSenden413NochmalKleinerDannFehler() {
        // Every upload is answered with 413, so the app retries once with a smaller image and then
        // shows the too-large error. That makes exactly two bodies in all.
        TestServer.answer("POST", "$p/g1/image", """{"detail":"zu groß"}""", 413)
        val szenario = raum()
        val datei = File(RuntimeEnvironment.getApplication().cacheDir, "foto.png")
        // A real 40 by 30 PNG in the cache directory. The picker result below points to it by file
        // URI.
        datei.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Switching view-once on before picking makes both uploads carry view_once true.
        klick(T(R.string.chat_einmal_schalter))
        rule.onNodeWithContentDescription(T(R.string.chat_das_bild)).performClick()
        szenario.onActivity { a ->
            val s = shadowOf(a)
            // Answers the picker that the image button started, since no gallery runs under
            // Robolectric.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
        }
        warte(T(R.string.chat_fehler_zu_gross, T(R.string.chat_das_bild)))
        val bodies = TestServer.bodies("POST", "$p/g1/image")
        assertEquals(2, bodies.size)
        // The PNG input goes out as a JPEG data URL on both attempts.
        assertTrue(bodies.all { it.contains("\"view_once\":true") && it.contains("data:image/jpeg;base64,") })
    }

    @Test fun bildUndEinmalBildAnsehen() {
        TestServer.answer("GET", "$p/image/i1", bmp)
        // 410 for i2 makes the view-once image count as gone. i1 gets the bitmap, so no not-loaded
        // placeholder may remain.
        TestServer.answer("GET", "$p/image/i2", """{"detail":"weg"}""", 410)
        raum()
        // Image i1 is requested as soon as the room shows, before any tap.
        warteAuf("GET", "$p/image/i1")
        klick(T(R.string.chat_einmal_tippen))
        warte(T(R.string.chat_einmal_weg))
        rule.onNodeWithText(T(R.string.chat_tippen_schliessen)).assertExists()
        rule.onAllNodesWithText(T(R.string.chat_bild_nicht_geladen)).assertCountEquals(0)
    }

    @Test fun sprachnachrichtAufnehmenSendenAbspielen() {
        // Granting the permission up front means the microphone button starts recording without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        TestServer.answer("POST", "$p/g1/audio")
        TestServer.answer("GET", "$p/audio/a1", "m4a")
        // Every media source reports 5000 ms, which matches the 5 s duration of message c6.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5000, 0) }
        raum()
        val mikro = rule.onNodeWithContentDescription(T(R.string.chat_sprachnachricht))
        mikro.performClick()
        // Sending right after starting gives the too-short error. The next click on the microphone
        // starts a new recording.
        rule.onNodeWithContentDescription(T(R.string.post_senden)).performClick()
        warte(T(R.string.chat_aufnahme_zu_kurz))
        mikro.performClick()
        warte(T(R.string.chat_aufnahme_laeuft))
        // das Mikrofon von Robolectric schreibt nichts: die Aufnahme steht für es in der Datei
        File(RuntimeEnvironment.getApplication().cacheDir, "sd-aufnahme.m4a").writeBytes(byteArrayOf(1, 2, 3))
        // Two seconds of looper time pass, so the duration sent is 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        rule.onNodeWithContentDescription(T(R.string.post_senden)).performClick()
        warteAuf("POST", "$p/g1/audio")
        val body = TestServer.bodies("POST", "$p/g1/audio")[0]
        // AQID is the Base64 form of the three bytes 1, 2 and 3 written above.
        assertTrue(body, body.contains("\"audio_b64\":\"data:audio/m4a;base64,AQID\"") && body.contains("\"duration\":2"))
        // c6's label joins the voice-note text with its 0:05 duration. Clicking it must make
        // SprachSpieler report a1 as playing.
        klick(T(R.string.chat_sprachnachricht) + " · 0:05")
        rule.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); SprachSpieler.spieltId == "a1" }
    }

    @Test fun eigeneNachrichtLoeschen() {
        // Only c3 is marked mine, so the single delete link belongs to it and the DELETE targets
        // c3.
        TestServer.answer("DELETE", "$p/message/c3")
        raum()
        klick(T(R.string.chat_loeschen_klein))
        warte(T(R.string.chat_loeschen_frage))
        klick(T(R.string.allg_loeschen))
        warteAuf("DELETE", "$p/message/c3")
    }

    @Test fun meldenMitGrundUndFehler() {
        TestServer.answer("POST", "$p/message/c1/report", """{"success":true}""")
        raum()
        // Every message shares one sender name. klick takes the first match, which is c1, so the
        // report and block calls go to c1.
        klick("Familie Anna")
        klick(T(R.string.chat_melden))
        warte(T(R.string.chat_melden_frage))
        eingabe("beleidigend", imDialog = true)
        // The same label opens the dialog and then confirms it, hence the second click.
        klick(T(R.string.chat_melden))
        warte(T(R.string.chat_danke_meldung))
        assertEquals("""{"grund":"beleidigend"}""", TestServer.bodies("POST", "$p/message/c1/report")[0])
        // The reply is replaced with a 409, whose detail text must then appear as the error.
        TestServer.answer("POST", "$p/message/c1/report", """{"detail":"Schon gemeldet"}""", 409)
        klick("Familie Anna")
        klick(T(R.string.chat_melden))
        klick(T(R.string.chat_melden))
        warte("Schon gemeldet")
    }

    @Test fun absenderBlockierenUndFehler() {
        TestServer.answer("POST", "$p/block", """{"success":true,"blockiert":"Familie Anna"}""")
        raum()
        klick("Familie Anna")
        klick(T(R.string.chat_blockieren))
        warte(T(R.string.chat_blockieren_frage))
        klick(T(R.string.chat_blockieren))
        warte(T(R.string.chat_ist_blockiert, "Familie Anna"))
        // The block request names the message, not the family.
        assertEquals("""{"message_id":"c1"}""", TestServer.bodies("POST", "$p/block")[0])
        // A 400 reply's detail text must appear in place of the success text.
        TestServer.answer("POST", "$p/block", """{"detail":"Mitarbeitende können nicht blockiert werden"}""", 400)
        klick("Familie Anna")
        klick(T(R.string.chat_blockieren))
        klick(T(R.string.chat_blockieren))
        warte("Mitarbeitende können nicht blockiert werden")
    }

    @Test fun gruppeLoeschen() {
        TestServer.answer("DELETE", "$p/groups/g1")
        raum()
        // g1 is deletable. After the DELETE, the app is back on the list, where the button for
        // writing to a family shows again.
        rule.onNodeWithContentDescription(T(R.string.allg_loeschen)).performClick()
        warteAuf("DELETE", "$p/groups/g1")
        warte(T(R.string.chat_familie_anschreiben_knopf))
    }

    @Test fun blockierteFamilienAufheben404IstKeinFehler() {
        TestServer.answer("GET", "$p/blocked", """{"blocked":[{"kind":"parent","ref":"child:k2","name":"Familie Anna","seit":"$heute"}]}""")
        app = TestServer.launch()
        rule.onNodeWithContentDescription(T(R.string.konto_titel)).performClick()
        klick(T(R.string.konto_liste_oeffnen))
        warte("Familie Anna")
        klick(T(R.string.konto_blockierung_aufheben))
        // The ref child:k2 is URL-encoded in the path, with the colon becoming %3A.
        warteAuf("DELETE", "$p/block/child%3Ak2")
        // Success reloads the blocked list, which makes a second GET.
        warteAuf("GET", "$p/blocked", 2)
        // No DELETE reply is primed yet. The check ensures that no text containing the server's
        // unknown-route message appears, so the app does not show that reply as an error.
        rule.onAllNodesWithText("unbekannt: DELETE", substring = true).assertCountEquals(0)
        // Now a 500 reply with a detail must surface as the error text.
        TestServer.answer("DELETE", "$p/block/child%3Ak2", """{"detail":"Serverfehler"}""", 500)
        klick(T(R.string.konto_blockierung_aufheben))
        warte("Serverfehler")
    }
}
