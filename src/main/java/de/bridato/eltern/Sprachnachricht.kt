package de.bridato.eltern

/** Sekunden als m:ss für Label und Aufnahme-Timer. */
fun sdMMSS(s: Int): String = "%d:%02d".format(s / 60, s % 60)
