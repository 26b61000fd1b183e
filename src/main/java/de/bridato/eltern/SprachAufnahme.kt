package de.bridato.eltern

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Nimmt eine Sprachnachricht über das Mikrofon auf (AAC in m4a, Datei im Cache). Die Datei wird
 * nach dem Beenden oder Abbrechen wieder gelöscht.
 */
class SprachAufnahme(private val context: Context) {
    private var rekorder: MediaRecorder? = null
    private val datei get() = File(context.cacheDir, "sd-aufnahme.m4a")
    private var beginn = 0L

    /** Beobachtbar für die Aufnahmezeile. */
    var laeuft by mutableStateOf(false)
        private set

    /** Bisherige Dauer in ganzen Sekunden. */
    fun sekunden(): Int = if (laeuft) ((SystemClock.elapsedRealtime() - beginn) / 1000).toInt() else 0

    /** Startet die Aufnahme; false, wenn das Mikrofon nicht bereitsteht. */
    fun starten(): Boolean {
        abbrechen()
        return try {
            @Suppress("DEPRECATION")
            rekorder = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()).also {
                it.setAudioSource(MediaRecorder.AudioSource.MIC)
                it.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                it.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                it.setOutputFile(datei.absolutePath)
                it.prepare(); it.start()
            }
            beginn = SystemClock.elapsedRealtime()
            laeuft = true
            true
        } catch (_: Exception) {
            abbrechen()
            false
        }
    }

    /** Beendet die Aufnahme und liefert Daten und Dauer in Sekunden; zu kurze oder leere Aufnahmen werfen mit dem passenden Text. */
    fun beenden(): Pair<ByteArray, Int> {
        val sek = sekunden()
        val ok = try { rekorder?.stop(); true } catch (_: Exception) { false }
        val daten = if (ok && datei.exists()) datei.readBytes() else ByteArray(0)
        abbrechen()
        if (sek < 1) throw IllegalStateException(T(R.string.chat_aufnahme_zu_kurz))
        if (daten.isEmpty()) throw IllegalStateException(T(R.string.chat_aufnahme_fehler))
        return daten to sek
    }

    /** Verwirft die laufende Aufnahme und gibt das Mikrofon frei. */
    fun abbrechen() {
        try { rekorder?.stop() } catch (_: Exception) {}
        rekorder?.release(); rekorder = null
        datei.delete()
        laeuft = false
    }
}
