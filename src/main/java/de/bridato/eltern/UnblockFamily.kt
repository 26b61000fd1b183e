package de.bridato.eltern

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lädt die Liste der blockierten Familien; bei einem Fehler bleibt die bisherige Liste. */
fun loadBlocked(
    scope: CoroutineScope,
    eintraege: MutableState<List<BlockedEntry>>,
    err: MutableState<String>,
    geladen: MutableState<Boolean>,
) {
    scope.launch {
        try {
            eintraege.value = Api.chatBlocked().blocked ?: emptyList()
        } catch (e: Exception) {
            err.value = e.friendlyError()
        }
        geladen.value = true
    }
}

/** Knopf "Blockierung aufheben" eines Eintrags. */
internal fun blockierteFamilienOnClick(
    entry: BlockedEntry,
    scope: CoroutineScope,
    pendingKey: MutableState<String?>,
    error: MutableState<String>,
    entries: MutableState<List<BlockedEntry>>,
    loaded: MutableState<Boolean>,
) {
    onUnblockClick(entry, scope, pendingKey, error) { ref ->
        unblockFamily(entry, ref, error, pendingKey, scope, entries, loaded)
    }
}

/**
 * Lifts a block. A 404 is not reported as an error; the list is refreshed
 * either way.
 */
private suspend fun unblockFamily(
    entry: BlockedEntry,
    ref: String,
    err: MutableState<String>,
    busy: MutableState<String?>,
    scope: CoroutineScope,
    eintraege: MutableState<List<BlockedEntry>>,
    geladen: MutableState<Boolean>,
) {
    // Any failure other than an API 404, including non-API exceptions, sets the error text; a 404
    // is passed over silently.
    try {
        Api.chatUnblock(entry.kind ?: "parent", ref)
    } catch (e: Exception) {
        if (e !is ApiException || e.code != 404) {
            err.value = meldenBlockierenFehler(e)
        }
    }
    // Busy is cleared and the list reloaded whether or not the unblock call threw.
    busy.value = null
    loadBlocked(scope, eintraege, err, geladen)
}
