/*
 * Schedules one wake-up alarm for the evening before each upcoming closing day, delivered as a
 * broadcast to SchliesstagEmpfaenger. The date keys of the scheduled alarms are stored in
 * Api.prefs under GEPLANT, so that the next call to plane can cancel exactly those alarms before
 * it schedules new ones. The on/off switch is kept in the same preferences, and every call to
 * plane replaces the whole previous schedule.
 */
package de.bridato.eltern

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Erinnerungen an Schließtage: je ein Alarm am Vortag um 18 Uhr. */
object Erinnerungen {
    private const val SCHLUESSEL = "notify_closing"
    private const val GEPLANT = "notify_closing_geplant"
    const val AKTION = "de.bridato.eltern.SCHLIESSTAG"

    /**
     * Defaults to true when it has never been set. Changing it does not cancel any alarms by
     * itself; only the next call to plane does.
     */
    var aktiv: Boolean
        get() = Api.prefs.getBoolean(SCHLUESSEL, true) // Standard: an
        set(v) { Api.prefs.edit().putBoolean(SCHLUESSEL, v).apply() }

    /** Storniert alle bisher geplanten Schließtag-Alarme und plant sie für die
     *  ersten 20 übergebenen Tage neu, sofern die Erinnerung aktiv ist. */
    fun plane(context: Context, tage: List<ClosingDay>) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Cancelling works because absicht rebuilds a matching PendingIntent with the same request
        // code, component and action, and PendingIntent matching ignores extras.
        for (d in Api.prefs.getStringSet(GEPLANT, emptySet()) ?: emptySet()) am.cancel(absicht(context, d, null))
        if (!aktiv) {
            Api.prefs.edit().putStringSet(GEPLANT, emptySet()).apply()
            return
        }

        val geplant = mutableSetOf<String>()
        val jetzt = System.currentTimeMillis()
        // Days count toward the limit of 20 even when they are skipped below.
        for (d in tage.take(20)) {
            // Am Vortag um 18 Uhr erinnern
            val datum = DateHelper.parseIso(d.date.take(10)) ?: continue
            val erinnerung = java.util.Calendar.getInstance().apply {
                time = datum; add(java.util.Calendar.DAY_OF_YEAR, -1)
                set(java.util.Calendar.HOUR_OF_DAY, 18); set(java.util.Calendar.MINUTE, 0)
                set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
            }
            if (erinnerung.timeInMillis <= jetzt) continue // Vergangenes nicht planen
            val schlüssel = d.date.take(10)
            val name = d.name ?: T(R.string.erinnerung_schliesstag)
            // Alarm innerhalb einer halben Stunde auslösen
            am.setWindow(AlarmManager.RTC_WAKEUP, erinnerung.timeInMillis, 30 * 60_000L, absicht(context, schlüssel, name))
            geplant += schlüssel
        }
        // The stored set holds only the keys scheduled in this call.
        Api.prefs.edit().putStringSet(GEPLANT, geplant).apply()
    }

    /**
     * When the name is null, as it is during cancellation, no "name" extra is set.
     */
    private fun absicht(context: Context, datum: String, name: String?): PendingIntent =
        PendingIntent.getBroadcast(context, datum.hashCode(),
            Intent(context, SchliesstagEmpfaenger::class.java).setAction(AKTION)
                .putExtra("datum", datum)
                .also { i -> name?.let { i.putExtra("name", it) } },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
}
