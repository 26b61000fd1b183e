package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/** Löscht eine Nachricht und lädt die Gruppe neu. Fehler beim Löschen
 *  bleiben still, der Reload zeigt den wahren Stand. */
suspend fun chatRoomDeleteMessage(message: ChatMessage, scope: CoroutineScope, group: ChatGroup, msgs: MutableState<List<ChatMessage>>) {
    try {
        Api.chatDeleteMessage(message.id.value)
    } catch (e: Exception) {
        // still ignorieren
    }

    // Runs even when the delete failed, so the list shows the server's actual state.
    chatRoomLoad(scope, group, msgs)
}
