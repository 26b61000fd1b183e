package de.bridato.eltern

import android.content.Context
import androidx.annotation.StringRes

/**
 * Übersetzungszugriff außerhalb von Activities: hält den mit [Sprachen.wende] angepassten
 * Anwendungskontext. Vor [start] liefern die Zugriffe leere Texte.
 */
object Texte {
    /**
     * Changing Sprachen.kennung has no effect here until start is called again.
     */
    private var ctx: Context? = null

    /** Setzt den sprachangepassten Kontext aus dem Anwendungskontext. */
    fun start(anwendung: Context) { ctx = Sprachen.wende(anwendung) }

    /**
     * Before start this returns an empty string instead of throwing.
     */
    fun s(@StringRes id: Int): String = ctx?.getString(id) ?: ""
    fun s(@StringRes id: Int, vararg teile: Any): String = ctx?.getString(id, *teile) ?: ""
}
