package de.bridato.eltern

/** Eine wählbare Oberflächensprache: Sprachcode [kennung] und Anzeigename [name]. */
data class Sprache(val kennung: String, val name: String)
