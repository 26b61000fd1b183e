package de.bridato.eltern

/** Das Extra "bild" aus dem Start-Intent der App (von MainActivity vorgemerkt). */
object Bildwunsch {
    var wert: String? = null
}
