package de.bridato.eltern

import androidx.compose.runtime.MutableState

/** Öffnet den Direktchat mit dem Kontakt und gibt die Gruppe zum direkten
 *  Öffnen weiter. */
suspend fun newChatDialogDirect(onCreated: (ChatGroup) -> Unit, contact: ChatContact, err: MutableState<String>) {
    try {
        // onCreated runs only on success; exceptions it throws also end up in err.
        onCreated(Api.chatDirect(contact.child_id.value))
    } catch (ex: Exception) {
        err.value = ex.message ?: T(R.string.allg_fehler)
    }
}
