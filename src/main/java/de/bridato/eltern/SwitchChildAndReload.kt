package de.bridato.eltern

/** Kind wechseln und App neu laden; ein Fehler beim Wechsel wird ignoriert. */
suspend fun switchChildAndReload(k: Child, app: AppState) {
    try { Api.switchChild(k.id.value) } catch (_: Exception) {}
    // Reload runs even when the switch failed, with an empty callback.
    app.loadMe {}
}
