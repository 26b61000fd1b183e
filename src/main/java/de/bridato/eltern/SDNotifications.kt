package de.bridato.eltern

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Configuration
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/** Benachrichtigungen: Neuigkeiten je Bereich (vom [NewsWorker] geprüft) und Erinnerungen. */
object SDNotifications {
    private const val KANAL = "neuigkeiten"

    /** Plant die regelmäßige Prüfung auf Neuigkeiten; eine schon geplante bleibt bestehen. */
    fun planen(context: Context) {
        // Bibliotheks-Manifeste (androidx.startup) werden nicht zusammengeführt: selbst initialisieren
        if (!WorkManager.isInitialized()) WorkManager.initialize(context, Configuration.Builder().build())
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(KANAL, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<NewsWorker>(15, TimeUnit.MINUTES).build())
    }

    /** Fragt das Ungelesene ab und meldet je Bereich, dessen Zahl seit der letzten Prüfung gestiegen ist. */
    suspend fun checkForNews(context: Context) {
        // Ohne Server, Anmeldung oder in der Demo gibt es nichts zu prüfen
        if (Api.server.isEmpty() || Api.token.isEmpty() || Demo.aktiv) return
        val u = Api.unread()
        listOf(
            Triple("board", u.board, R.string.mitt_board_1 to R.string.mitt_board_n),
            Triple("chat", u.chat, R.string.mitt_chat_1 to R.string.mitt_chat_n),
            Triple("postfach", u.messages, R.string.mitt_postfach_1 to R.string.mitt_postfach_n),
            Triple("portfolio", u.portfolio, R.string.mitt_portfolio_1 to R.string.mitt_portfolio_n),
            Triple("umfrage", u.polls, R.string.mitt_umfrage_1 to R.string.mitt_umfrage_n),
            Triple("stunden", u.hours, R.string.mitt_stunden to R.string.mitt_stunden),
        ).forEachIndexed { i, (bereich, anzahl, texte) ->
            val n = anzahl ?: 0
            val zuletzt = Api.prefs.getInt("mitt_$bereich", 0)
            Api.prefs.edit().putInt("mitt_$bereich", n).apply()
            if (n > zuletzt) zeige(context, i, T(R.string.app_name), if (n == 1) T(texte.first) else T(texte.second, n))
        }
    }

    /** Zeigt eine Benachrichtigung; antippen öffnet die App. */
    fun zeige(context: Context, id: Int, titel: String, text: String) {
        val nm = NotificationManagerCompat.from(context)
        nm.createNotificationChannel(NotificationChannelCompat.Builder(KANAL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(T(R.string.mitt_kanal_name)).setDescription(T(R.string.mitt_kanal_beschreibung)).build())
        val oeffnen = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        nm.notify(id, NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(titel)
            .setContentText(text)
            .setContentIntent(oeffnen)
            .setAutoCancel(true)
            .build())
    }
}
