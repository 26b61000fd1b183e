package de.bridato.eltern

/** Löscht die Gruppe und springt danach per Zurück aus der Ansicht.
 *  Fehler beim Löschen bleiben still. */
suspend fun chatRoomDeleteGroup(group: ChatGroup, onBack: () -> Unit) {
    try {
        Api.chatDeleteGroup(group.id.value)
    } catch (e: Exception) {
        // still ignorieren
    }

    // Leaves the view even if deletion failed; no error is shown.
    onBack()
}
