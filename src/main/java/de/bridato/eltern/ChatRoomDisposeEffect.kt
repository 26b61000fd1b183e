package de.bridato.eltern

import androidx.compose.runtime.DisposableEffectResult

/** Räumt beim Verlassen des Chatraums Aufnahme + Wiedergabe auf — nie bleibt
 *  ein Mikrofon offen oder eine Sprachnachricht spielt ins Leere weiter. */
class ChatRoomDisposeEffect(private val aufnahme: SprachAufnahme) : DisposableEffectResult {
    /**
     * Called when the effect leaves composition; both calls run on every exit, unconditionally.
     */
    override fun dispose() {
        aufnahme.abbrechen()
        SprachSpieler.stopp()
    }
}
