package de.bridato.eltern

import android.content.Context

/** Lädt Schließzeiten und plant passende Erinnerungen. Still bei Fehlern. */
suspend fun loadClosingDays(context: Context) {
    val res = try { Api.closingDays() } catch (_: Exception) { null }
    // A failed request still calls plane, with an empty list.
    Erinnerungen.plane(context, res?.closing_days ?: emptyList())
}
