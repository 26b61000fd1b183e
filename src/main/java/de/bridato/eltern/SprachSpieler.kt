package de.bridato.eltern

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File

/**
 * Spielt Sprachnachrichten ab: die Daten werden als temporäre Datei im Cache abgelegt und nach
 * dem Abspielen wieder gelöscht.
 */
object SprachSpieler {
    private var spieler: MediaPlayer? = null
    private var datei: File? = null

    /** Beobachtbar für den Abspiel-Button. */
    var spieltId by mutableStateOf<String?>(null)
        private set

    /** Gleiche ID wie die laufende = stoppen. */
    fun spiele(context: Context, daten: ByteArray, id: String) {
        // Tapping the entry that is already playing only stops it; stopp() clears spieltId, so the
        // next tap starts it again.
        if (spieltId == id) { stopp(); return }
        // Releases the previous player and deletes its file, so at most one message plays at a
        // time.
        stopp()
        try {
            // The nanoTime suffix gives each playback its own file name.
            val f = File(context.cacheDir, "sd-play-${System.nanoTime()}.m4a")
            f.writeBytes(daten)
            // Held at once, so stopp() in the catch below also releases the player and deletes the
            // file when prepare() throws.
            datei = f
            MediaPlayer().also {
                spieler = it
                it.setDataSource(f.absolutePath)
                // When playback ends, the player is released, the file deleted and the button
                // reset.
                it.setOnCompletionListener { stopp() }
                it.prepare(); it.start()
            }
            spieltId = id
        } catch (_: Exception) {
            stopp()
        }
    }

    fun stopp() {
        // stop() can throw in some player states, so it is caught to let release() still run.
        try { spieler?.stop() } catch (_: Exception) {}
        spieler?.release(); spieler = null
        datei?.delete(); datei = null
        spieltId = null
    }
}
