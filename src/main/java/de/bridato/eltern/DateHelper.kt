package de.bridato.eltern

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Datumshilfen für ISO-Daten des Servers (yyyy-MM-dd am Anfang). */
object DateHelper {
    private fun iso() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { isLenient = false }

    fun isoString(d: Date): String = iso().format(d)

    fun today(): String = isoString(Date())

    /** Die ersten zehn Zeichen als Datum, null wenn sie keines sind. */
    fun parseIso(s: String?): Date? = try { iso().parse((s ?: "").take(10)) } catch (_: Exception) { null }

    /** "heute", "gestern", "vor N Tagen", "morgen" oder "in N Tagen". */
    fun relativeDate(s: String?): String {
        val datum = parseIso(s) ?: return T(R.string.datum_ungueltig)
        val tage = TimeUnit.MILLISECONDS.toDays(mittag(datum) - mittag(Date())).toInt()
        return when {
            tage == 0 -> T(R.string.datum_heute)
            tage == -1 -> T(R.string.datum_gestern)
            tage == 1 -> T(R.string.datum_morgen)
            tage < 0 -> T(R.string.datum_vor_tagen, -tage)
            else -> T(R.string.datum_in_tagen, tage)
        }
    }

    /** Kurzer Wochentag mit Tag und Monat, z.B. "Mo., 12.05."; nicht lesbare Daten roh. */
    fun weekdayShort(s: String?): String {
        val datum = parseIso(s) ?: return s ?: ""
        return SimpleDateFormat("EE, dd.MM.", Sprachen.locale).format(datum)
    }

    private fun mittag(d: Date): Long = Calendar.getInstance().apply {
        time = d; set(Calendar.HOUR_OF_DAY, 12); set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
}
