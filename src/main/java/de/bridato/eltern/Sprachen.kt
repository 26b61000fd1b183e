package de.bridato.eltern

import android.content.Context
import android.content.res.Configuration
import androidx.annotation.StringRes
import java.util.Locale

/**
 * Wahl der Oberflächensprache, gespeichert unter [SCHLUESSEL]. Ohne gespeicherte Wahl gilt die
 * Sprache des Geräts, sofern sie angeboten wird, sonst Deutsch.
 */
object Sprachen {
    const val SCHLUESSEL = "sprache"

    /** Die wählbaren Sprachen, in dieser Reihenfolge gezeigt. */
    val liste = listOf(
        Sprache("de", "Deutsch"),
        Sprache("en", "English"),
        Sprache("tr", "Türkçe"),
        Sprache("pl", "Polski"),
        Sprache("ro", "Română"),
    )

    /** Aktueller Sprachcode (BCP-47); ohne gespeicherte Wahl die Gerätesprache. */
    var kennung: String
        get() {
            if (Api.isReady) return Api.prefs.getString(SCHLUESSEL, null) ?: vomGeraet()
            return vomGeraet()
        }
        set(v) {
            // Before Api is ready the choice is dropped without notice.
            if (Api.isReady) Api.prefs.edit().putString(SCHLUESSEL, v).apply()
        }

    /** Wurde noch keine Sprache gewählt? */
    val ungefragt: Boolean
        get() = !Api.isReady || Api.prefs.getString(SCHLUESSEL, null) == null

    /** Aktuelle Sprache (für Überschrift/Liste). */
    val aktuelle: Sprache
        get() {
            val k = kennung
            // A stored code that is not in liste falls back to the first entry, Deutsch.
            return liste.firstOrNull { it.kennung == k } ?: liste.first()
        }

    /** Locale für Datums-/Monatsformatierung. */
    val locale: Locale get() = Locale.forLanguageTag(kennung)

    /** Gerätesprache, falls angeboten, sonst Deutsch. */
    private fun vomGeraet(): String {
        val g = Locale.getDefault().language
        // Only the language part is compared, so "de-AT" on the device yields "de".
        return if (liste.any { it.kennung == g }) g else "de"
    }

    /** Wendet die gewählte Sprache auf einen Basis-Kontext an und liefert den angepassten Kontext. */
    fun wende(basis: Context): Context {
        // Reads the stored choice straight from the "bridato" preferences without going through
        // Api, so it does not depend on Api.isReady. The fallback repeats vomGeraet.
        val k = basis.getSharedPreferences("bridato", Context.MODE_PRIVATE)
            .getString(SCHLUESSEL, null)
            ?: Locale.getDefault().language.let { g -> if (liste.any { it.kennung == g }) g else "de" }
        val loc = Locale.forLanguageTag(k)
        // After this, Locale.getDefault() returns the chosen language. A later vomGeraet() then
        // sees that language rather than the device setting.
        Locale.setDefault(loc)
        val konfig = Configuration(basis.resources.configuration)
        konfig.setLocale(loc)
        // Layout direction follows the locale.
        konfig.setLayoutDirection(loc)
        return basis.createConfigurationContext(konfig)
    }
}

// Kurzform für [Texte.s], mit printf-Platzhaltern (z.B. %1$s, %d).
fun T(@StringRes id: Int): String = Texte.s(id)

fun T(@StringRes id: Int, vararg teile: Any): String = Texte.s(id, *teile)
