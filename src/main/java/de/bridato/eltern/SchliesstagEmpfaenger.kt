package de.bridato.eltern

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Ziel der Alarme aus [Erinnerungen.plane]: zeigt am Vorabend die Erinnerung an den Schließtag. */
class SchliesstagEmpfaenger : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Der Prozess kann allein für diesen Alarm gestartet sein
        Texte.start(context.applicationContext)
        val datum = intent.getStringExtra("datum") ?: ""
        SDNotifications.zeige(context, datum.hashCode(),
            intent.getStringExtra("name") ?: T(R.string.erinnerung_schliesstag), T(R.string.erinnerung_text))
    }
}
