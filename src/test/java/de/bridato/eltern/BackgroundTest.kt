/*
 * Checks the app's background behaviour under Robolectric: NewsWorker turning the server's unread
 * counts into notifications, MainActivity enqueueing the unique work named neuigkeiten, and
 * Erinnerungen scheduling alarms for closing days. vorbereiten() initialises Api and Texte, resets
 * TestServer and primes its unread reply before every test. The tests then read their results
 * through Robolectric shadows of NotificationManager and AlarmManager.
 */
package de.bridato.eltern

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Hintergrund: Neuigkeiten-Benachrichtigungen und Erinnerungen an Schließtage. */
@RunWith(AndroidJUnit4::class)
class BackgroundTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Getters, not stored values, so each read returns the shadow's current notifications and
     * alarms.
     */
    private val benachrichtigungen get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val alarme get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))

    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Gives today's ISO date shifted by versatz days, so tag(3) is three days ahead and tag(-1) is
     * yesterday. Adding to DAY_OF_YEAR carries over month and year ends.
     */
    private fun tag(versatz: Int) = DateHelper.isoString(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, versatz) }.time)
    /**
     * Builds the worker directly and runs doWork() on the test thread, skipping WorkManager
     * scheduling. Its notifications are therefore posted by the time this returns.
     */
    private fun pruefen() = runBlocking { TestListenableWorkerBuilder<NewsWorker>(ctx).build().doWork() }

    @Before fun vorbereiten() {
        Api.init(ctx)
        Texte.start(ctx)
        TestServer.reset()
        // board 2, chat 1 and hours 3 are non-zero while messages is 0, which is why
        // neuigkeitenJeBereichEinmal expects exactly three notifications. portfolio and polls are
        // absent and stay null in Unread.
        TestServer.answer("GET", "/kita/parent/unread", """{"board": 2, "chat": 1, "messages": 0, "hours": 3}""")
        // Set after reset so that the app's requests reach the freshly primed server.
        Api.server = TestServer.address
    }

    @Test fun appStartPlantNeuigkeiten() {
        // Must run before the activity starts, because launching is what enqueues the work being
        // inspected.
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx)
        ActivityScenario.launch(MainActivity::class.java).close()
        // single() also fails unless exactly one work item exists under that unique name.
        val arbeit = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("neuigkeiten").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, arbeit.state)
    }

    @Test fun neuigkeitenJeBereichEinmal() {
        // Any non-empty token counts as logged in; ohneAnmeldungNichtsZuPruefen uses the empty
        // token for the other case.
        Api.token = "t"
        assertEquals(ListenableWorker.Result.success(), pruefen())
        val gezeigt = benachrichtigungen.allNotifications
        assertEquals(setOf(T(R.string.mitt_board_n, 2), T(R.string.mitt_chat_1), T(R.string.mitt_stunden)), gezeigt.map(::text).toSet())
        assertEquals(MainActivity::class.java.name, shadowOf(gezeigt[0].contentIntent).savedIntent.component!!.className)
        // Nichts Neues seit der letzten Prüfung: keine weitere Benachrichtigung
        ctx.getSystemService(NotificationManager::class.java)!!.cancelAll()
        pruefen()
        assertTrue(benachrichtigungen.allNotifications.isEmpty())
    }

    @Test fun ohneAnmeldungNichtsZuPruefen() {
        Api.token = ""
        pruefen()
        // No recorded request at all: with an empty token, the worker stops before contacting the
        // server.
        assertTrue(TestServer.requests.isEmpty())
        assertTrue(benachrichtigungen.allNotifications.isEmpty())
    }

    @Test fun erinnerungAmVorabend() {
        // Days three and five ahead, one with a name and one without, give two alarms. The first
        // alarm must fire at 18:00 on the evening before.
        Erinnerungen.plane(ctx, listOf(ClosingDay(tag(3), "Teamtag"), ClosingDay(tag(5))))
        val geplant = alarme.scheduledAlarms
        assertEquals(2, geplant.size)
        val vorabend = Calendar.getInstance().apply { timeInMillis = geplant[0].triggerAtMs }
        assertEquals(18, vorabend.get(Calendar.HOUR_OF_DAY))
        // Firing each PendingIntent and then idling the main looper delivers the broadcasts, so
        // the reminders are posted.
        geplant.forEach { it.operation!!.send() }
        shadowOf(Looper.getMainLooper()).idle()
        val gezeigt = benachrichtigungen.allNotifications
        // The named day uses its name as the title, while the unnamed one gets the generic
        // closing-day title.
        assertEquals(setOf("Teamtag", T(R.string.erinnerung_schliesstag)),
            gezeigt.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }.toSet())
        assertEquals(T(R.string.erinnerung_text), text(gezeigt[0]))
    }

    @Test fun vergangenerTagWirdNichtGeplant() {
        // Yesterday and today are both past their evening-before time, so no alarm is scheduled.
        Erinnerungen.plane(ctx, listOf(ClosingDay(tag(-1)), ClosingDay(tag(0))))
        assertTrue(alarme.scheduledAlarms.isEmpty())
    }
}
