package de.bridato.eltern

/** Text für den Nutzer: die Meldung des Servers, sonst ein allgemeiner Fehlertext. */
fun Throwable.friendlyError(): String = (this as? ApiException)?.message ?: T(R.string.fehler_allgemein)
