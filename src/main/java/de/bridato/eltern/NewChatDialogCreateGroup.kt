package de.bridato.eltern

import androidx.compose.runtime.MutableState

/** Legt die Gruppe an (Name ohne Leerraum am Rand) und gibt das neue Objekt
 *  zum direkten Öffnen weiter. */
suspend fun newChatDialogCreateGroup(onCreated: (ChatGroup) -> Unit, name: MutableState<String>, selected: MutableState<Set<String>>, err: MutableState<String>) {
    try {
        // A blank name reaches the API as an empty string; no check happens here.
        val gruppe = Api.chatCreateGroup(name.value.trim(), selected.value.toList())
        onCreated(gruppe)
    } catch (ex: Exception) {
        err.value = ex.message ?: T(R.string.allg_fehler)
    }
}
