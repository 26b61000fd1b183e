package de.bridato.eltern

import androidx.compose.runtime.MutableState

/** Schickt die Anfrage als Inbox-Nachricht, zeigt Erfolg oder Fehlertext an und schließt das Sheet. */
suspend fun sendInboxRequest(
    text: String,
    requestSent: MutableState<String?>,
    requestSheet: MutableState<Boolean>,
) {
    // msg holds the success text only if sendInbox returns without throwing.
    val msg = try {
        Api.sendInbox(text, T(R.string.kind_anfrage_betreff))
        T(R.string.kind_anfrage_gesendet)
    } catch (e: Exception) {
        e.friendlyError()
    }
    requestSent.value = msg
    // Closes on failure too.
    requestSheet.value = false
}
